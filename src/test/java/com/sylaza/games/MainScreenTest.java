package com.sylaza.games;

import static com.sylaza.games.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

/** Jobs 1, 2, 5 and 9: the main screen, playing a game, app options and the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void mainScreenShowsEveryPart() {
        List<String> t = texts(start().root);
        assertEquals("Ollie's Games", t.get(0));
        assertEquals("v2.2", t.get(1));
        assertEquals("0 of 6 installed — tap to play", t.get(2));
        assertEquals("🎁 6 games included — not installed yet", t.get(3));
        assertEquals("⬇ Install all 6 games", t.get(5));
        assertEquals("Your games", t.get(6));
        assertEquals(6, Collections.frequency(t, "Included — tap to install"));
        assertTrue(t.contains("Ollie's Games v2.2 · long-press an app for info / uninstall"));
        assertEquals("⟳  UPDATE EVERYTHING", t.get(t.size() - 1));
    }

    @Test public void installedGameShowsItsVersionAndNoBannerWhenAllAreThere() {
        for (Game g : Game.ALL) install(g.pkg, "9." + g.versionCode, g.versionCode, false);
        List<String> t = texts(start().root);
        assertEquals("6 of 6 installed — tap to play", t.get(2));
        assertEquals("Your games", t.get(3));
        assertTrue(t.contains("v9.5 installed"));
    }

    @Test public void tapStartsAnInstalledGameOrOffersRetry() {
        install("com.weldavo.ar", "5.0", 6, false);
        MainActivity a = start();
        find(a.root, "Stark Lab, installed").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Stark Lab couldn't start RETRY", snack(a));

        install("com.weldavo.ar", "5.0", 6, true);
        find(a.overlay, "RETRY").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.weldavo.ar", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("", snack(a));
    }

    @Test public void longPressOffersAppInfoAndUninstallOnlyWhenInstalled() {
        install("com.prism.showcase", "1.0", 1, true);
        MainActivity a = start();

        find(a.root, "PRISM, installed").performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"App info", "Uninstall PRISM"}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals(Uri.parse("package:com.prism.showcase"), i.getData());

        find(a.root, "Aqua Reef, not installed").performLongClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"App info"}, shadowOf(d).getItems());
        shadowOf(d).clickOnItem(0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:com.branolin.showcase"), i.getData());
    }

    @Test public void themeAnimationsAndHapticsTakeEffectWhenTheScreenIsBuilt() {
        MainActivity a = start();
        a.refresh();   // the entrance animation has set out, not yet run
        View card = find(a.root, "PRISM, not installed");
        int darkBg = ((ColorDrawable) a.root.getBackground()).getColor();
        int darkText = ((TextView) find(a.root, "Ollie's Games")).getCurrentTextColor();
        assertEquals(0f, card.getAlpha(), 0f);
        card.performClick();
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(card).lastHapticFeedbackPerformed());

        a.store.setTheme(1);
        a.store.setAnimations(false);
        a.store.setHaptics(false);
        a.refresh();
        card = find(a.root, "PRISM, not installed");
        assertNotEquals(darkBg, ((ColorDrawable) a.root.getBackground()).getColor());
        assertNotEquals(darkText, ((TextView) find(a.root, "Ollie's Games")).getCurrentTextColor());
        assertEquals(1f, card.getAlpha(), 0f);
        card.performClick();
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(card).lastHapticFeedbackPerformed());
    }
}
