package com.sylaza.games;

import static com.sylaza.games.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import updateserver.UpdateServer;

/** Jobs 6 and 7: update everything and the self-update, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    MainActivity a;

    /** Serve these "pkg name version code" rows, each with a file of `size` bytes, then start the app. */
    void serve(int size, String... rows) throws Exception {
        StringBuilder tsv = new StringBuilder();
        for (String row : rows) {
            String[] c = row.split(" ");
            String file = c[0] + "-" + c[3] + ".apk";
            Files.write(folder.getRoot().toPath().resolve(file), new byte[size]);
            tsv.append(String.join("\t", c[0], c[1], c[2], c[3], file)).append('\n');
        }
        Files.writeString(folder.getRoot().toPath().resolve("updates.tsv"), tsv);
        server = UpdateServer.start(0, folder.getRoot());
        pointAt("/manifest.json");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void pointAt(String path) {
        System.setProperty(UpdateManager.MANIFEST_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    void updateEverything() { find(a.root, "Update everything").performClick(); }

    @After public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty(UpdateManager.MANIFEST_URL_PROPERTY);
    }

    @Test public void updatesOlderGamesThenOffersTheAppItself() throws Exception {
        install("com.soldelio.play", "4.0", 5, true);
        install("com.weldavo.ar", "5.0", 6, true);
        install("com.branolin.showcase", "4.0", 5, true);
        serve(700_000, "com.soldelio.play Wonder 4.1 6", "com.weldavo.ar Stark 5.1 7",
                "com.branolin.showcase Aqua 4.0 5", "com.sylaza.games Ollie 2.3 5");
        Installer system = new Installer();
        updateEverything();
        AlertDialog d = dialog("Update everything?");
        assertEquals("• Wonder Room — v4.1\n• Stark Lab — v5.1\n• Ollie's Games (this app) — v2.3\n\n"
                + "2 app updates (~2 MB to download). They'll download, verify, and install one after another.",
                message(d).toString());
        Store store = a.store;
        assertTrue(store.getLastUpdateCheck() > 0);

        click(d, AlertDialog.BUTTON_POSITIVE);
        int first = system.nextCommit();
        assertEquals("com.soldelio.play", system.pi.getSessionInfo(first).getAppPackageName());
        system.report(first, true, "4.1", 6);
        system.report(system.nextCommit(), true, "5.1", 7);
        dialog("Ollie's Games v2.3 is available");
        assertEquals("2 apps installed 🎉", snack(a));
        assertTrue(texts(a.root).contains("v4.1 installed"));
        String history = a.getSharedPreferences("wadesgames", Context.MODE_PRIVATE).getString("updhist", "");
        assertTrue(history.matches("\\d+\\|Stark Lab\\|5\\.1\n\\d+\\|Wonder Room\\|4\\.1\n"));
    }

    @Test public void nothingNewerIsAllUpToDate() throws Exception {
        install("com.branolin.showcase", "4.0", 5, true);
        serve(10, "com.branolin.showcase Aqua 4.0 5", "com.prism.showcase PRISM 2.0 2", "com.sylaza.games Ollie 2.2 4");
        updateEverything();
        waitFor(() -> snack(a).equals("All up to date ✓"));
    }

    @Test public void unreachableManifestOffersRetry() throws Exception {
        serve(10, "com.sylaza.games Ollie 2.2 4");
        pointAt("/missing.json");
        updateEverything();
        waitFor(() -> snack(a).equals("Couldn't reach the update server RETRY"));
        assertEquals(0, a.store.getLastUpdateCheck());
        pointAt("/manifest.json");
        find(a.overlay, "RETRY").performClick();
        waitFor(() -> snack(a).equals("All up to date ✓"));
    }

    @Test public void checksumMismatchIsDiscardedAndOffersToContinue() throws Exception {
        install("com.soldelio.play", "4.0", 5, true);
        serve(10, "com.soldelio.play Wonder 4.1 6");
        updateEverything();
        AlertDialog d = dialog("Update everything?");
        Files.write(folder.getRoot().toPath().resolve("com.soldelio.play-6.apk"), new byte[11]);
        click(d, AlertDialog.BUTTON_POSITIVE);
        d = dialog("Couldn't download Wonder");
        assertTrue(message(d).toString().contains("SHA-256"));
        assertFalse(new File(a.getExternalFilesDir("Download"), "com.soldelio.play-6.apk").exists());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Nothing to install", snack(a));
        assertEquals("", a.getSharedPreferences("wadesgames", Context.MODE_PRIVATE).getString("updhist", ""));
    }

    @Test public void closingAnUpdateDialogLetsTheButtonWorkAgain() throws Exception {
        install("com.soldelio.play", "4.0", 5, true);
        serve(10, "com.soldelio.play Wonder 4.1 6");
        updateEverything();
        dialog("Update everything?").cancel();
        waitFor(() -> !a.busy);
        updateEverything();
        AlertDialog d = dialog("Update everything?");
        Files.write(folder.getRoot().toPath().resolve("com.soldelio.play-6.apk"), new byte[11]);
        click(d, AlertDialog.BUTTON_POSITIVE);
        dialog("Couldn't download Wonder").cancel();
        waitFor(() -> !a.busy);
        updateEverything();
        dialog("Update everything?");
    }

    @Test public void selfUpdateGoesToTheSystemInstallerThroughApkProvider() throws Exception {
        serve(5000, "com.sylaza.games Ollie 2.3 5");
        updateEverything();
        click(dialog("Update everything?"), AlertDialog.BUTTON_POSITIVE);
        click(dialog("Ollie's Games v2.3 is available"), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> snack(a).equals("Opening installer… approve to finish."));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.sylaza.games.apkprovider/com.sylaza.games-5.apk"), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(i.getData())) {
            assertEquals(5000, in.readAllBytes().length);
        }
    }
}
