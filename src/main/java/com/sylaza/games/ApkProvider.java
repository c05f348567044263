package com.sylaza.games;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.util.HashSet;
import java.util.Set;

/**
 * Serves downloaded APK files to the system package installer. Each file lives in
 * the app's external-files Downloads dir and is exposed only through URIs on our
 * own authority.
 *
 * Rules:
 *  - ONLY honours URIs for filenames the app explicitly allowed via
 *    {@link #allow(String)}. Nothing else is served.
 *  - openFile and query serve allowed files; insert is rejected and
 *    update/delete are inert.
 */
public class ApkProvider extends ContentProvider {

    /**
     * The authority is the package name plus this suffix. getUriForFile and isOurApk build it the
     * same way, so changing one side alone makes every URI fail the check.
     */
    static final String AUTHORITY_SUFFIX = ".apkprovider";

    /** Filenames currently allowed to be served. */
    private static final Set<String> allow = new HashSet<>();

    /**
     * Names are only ever added, so an allowed filename stays servable for the life of the
     * process. Synchronized on the class, the same lock isOurApk takes to read the set.
     */
    public static synchronized void allow(String filename) { allow.add(filename); }

    /** Build a content:// URI the installer can read for a given downloaded file. */
    public static Uri getUriForFile(Context ctx, java.io.File file) {
        // Only the bare file name goes into the path, so fileForUri resolves it against the
        // Downloads dir, not against the file's own parent directory.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ctx.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(file.getName())
                .build();
    }

    /** True only if the uri is our provider and its last segment is an allowed file. */
    private boolean isOurApk(Uri uri, Context ctx) {
        if (uri == null || ctx == null) return false;
        String expectedAuthority = ctx.getPackageName() + AUTHORITY_SUFFIX;
        // The authority is checked before the allow set, so URIs on any other authority are
        // refused without a name lookup.
        if (!expectedAuthority.equals(uri.getAuthority())) return false;
        String name = uri.getLastPathSegment();
        if (name == null) return false;
        synchronized (ApkProvider.class) { return allow.contains(name); }
    }

    private java.io.File fileForUri(Uri uri, Context ctx) {
        // APKs are kept in the app's external-files Downloads dir.
        java.io.File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Callers have already checked the name with isOurApk.
        return new java.io.File(dir, uri.getLastPathSegment());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        Context ctx = getContext();
        if (!isOurApk(uri, ctx)) throw new java.io.FileNotFoundException("unknown uri: " + uri);
        java.io.File f = fileForUri(uri, ctx);
        if (!f.isFile()) throw new java.io.FileNotFoundException("missing: " + f);
        // Opened read-only whatever mode the caller requests.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        if (!isOurApk(uri, getContext())) return null;
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Report display name and size of an allowed file.
        if (!isOurApk(uri, getContext())) return null;
        MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        java.io.File f = fileForUri(uri, getContext());
        // query does not check isFile, so a missing allowed file is reported with size 0.
        c.addRow(new Object[]{ f.getName(), f.length() });
        return c;
    }

    /**
     * insert throws, while delete and update report zero rows changed.
     */
    @Override public Uri insert(Uri uri, ContentValues v)        { throw new UnsupportedOperationException("read-only"); }
    @Override public int delete(Uri uri, String where, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String w, String[] a) { return 0; }
}
