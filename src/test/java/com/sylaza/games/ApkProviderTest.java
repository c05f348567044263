package com.sylaza.games;

import static com.sylaza.games.Phone.app;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/** Job 8: ApkProvider, reached through the ContentResolver as the installer reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

    @Test public void servesOnlyAllowedDownloadsReadOnly() throws Exception {
        File dir = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File apk = new File(dir, "com.prism.showcase-2.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write("apk bytes".getBytes()); }
        ApkProvider.allow(apk.getName());
        ContentResolver cr = app().getContentResolver();
        Uri uri = ApkProvider.getUriForFile(app(), apk);
        assertEquals("content://com.sylaza.games.apkprovider/com.prism.showcase-2.apk", uri.toString());

        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("com.prism.showcase-2.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(9, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
        try (InputStream in = cr.openInputStream(uri)) { assertEquals("apk bytes", new String(in.readAllBytes())); }
        try (java.io.OutputStream out = cr.openOutputStream(uri, "w")) {
            out.write(1);
            fail("written");
        } catch (java.io.IOException expected) {}

        File other = new File(dir, "other.apk");
        assertTrue(other.createNewFile());
        Uri otherUri = ApkProvider.getUriForFile(app(), other);
        assertNull(cr.query(otherUri, null, null, null, null));
        assertNull(cr.getType(otherUri));
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(otherUri));
        Uri foreign = uri.buildUpon().authority("com.example.apkprovider").build();
        assertThrows(FileNotFoundException.class,
                () -> cr.acquireContentProviderClient(uri).getLocalContentProvider().openFile(foreign, "r"));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(uri, new ContentValues()));
    }
}
