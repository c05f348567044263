package com.sylaza.games;

import static com.sylaza.games.Phone.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: installing bundled games through PackageInstaller sessions. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    final Installer system = new Installer();
    final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test public void installOneFromItsBundledApk() {
        find(a.root, "Wonder Room, not installed").performClick();
        click(dialog("Install Wonder Room?"), AlertDialog.BUTTON_POSITIVE);
        int session = system.nextCommit();
        assertEquals("com.soldelio.play", system.pi.getSessionInfo(session).getAppPackageName());
        // The batch's parent and child sessions were abandoned when its path threw.
        assertEquals(1, system.pi.getAllSessions().size());

        find(a.root, "Aqua Reef, not installed").performClick();
        assertEquals("Please wait — install in progress", snack(a));

        system.report(session, true, "4.0", 5);
        waitFor(() -> snack(a).equals("1 app installed 🎉"));
        assertNotNull(find(a.root, "Wonder Room, installed"));
        assertTrue(texts(a.root).contains("v4.0 installed"));
        assertTrue(texts(a.root).contains("🎁 5 games included — not installed yet"));
    }

    @Test public void failedInstallIsNamedInADialog() {
        find(a.root, "Aqua Reef, not installed").performClick();
        click(dialog("Install Aqua Reef?"), AlertDialog.BUTTON_POSITIVE);
        system.report(system.nextCommit(), false, null, 0);
        AlertDialog d = dialog("Installed 0, 1 had a problem");
        assertTrue(message(d).toString().startsWith("These didn't install:\n• Aqua Reef\n"));
        assertNotNull(find(a.root, "Aqua Reef, not installed"));
    }

    @Test public void installAllListsTheMissingAndCountsEachResult() {
        for (Game g : Game.ALL)
            if (!g.pkg.equals("com.soldelio.play") && !g.pkg.equals("com.weldavo.ar")) install(g.pkg, g.version, g.versionCode, true);
        a.refreshContent();
        find(a.root, "⬇ Install all 2 games").performClick();
        AlertDialog d = dialog("Install all 2 games?");
        assertTrue(message(d).toString().startsWith("• Wonder Room\n• Stark Lab\n\n"));
        click(d, AlertDialog.BUTTON_POSITIVE);
        system.report(system.nextCommit(), true, "4.0", 5);
        system.report(system.nextCommit(), false, null, 0);
        d = dialog("Installed 1, 1 had a problem");
        assertTrue(message(d).toString().contains("• Stark Lab"));
        assertFalse(message(d).toString().contains("Wonder Room"));
    }

    @Test public void installAllWithNoneMissingSaysSo() {
        for (Game g : Game.ALL) if (!g.pkg.equals("com.prism.showcase")) install(g.pkg, g.version, g.versionCode, true);
        a.refreshContent();
        View banner = find(a.root, "⬇ Install all 1 games");
        install("com.prism.showcase", "1.0", 1, true);   // installed elsewhere while the banner shows
        banner.performClick();
        assertEquals("All games already installed ✓", snack(a));
    }
}
