package com.sylaza.games;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One-tap "install many APKs at once" via a single PackageInstaller MULTI-PACKAGE
 * session:
 *
 *  - A multiPackage parent session is the container; each APK is a CHILD session
 *    added via addChildSessionId.
 *  - The parent then commits ONCE and we wait for the PARENT session's result,
 *    which decides the status reported for every package.
 *
 * If the multi-package path throws, we fall back to installing each APK one at
 * a time in its own session, awaiting each result before the next.
 */
public class BundleInstaller {

    /**
     * The PendingIntent and the receiver's IntentFilter in StatusSink both use this action, so
     * they must stay equal for statuses to arrive.
     */
    static final String ACTION_STATUS = "com.sylaza.games.INSTALL_STATUS";

    /** Progress/completion callbacks, invoked from the installer's worker or broadcast threads. */
    public interface InstallListener {
        /** A free-form status line, e.g. "Preparing Aqua Reef…". */
        void onStatus(String message);
        /** Fired once per package as its result is known. */
        void onPackageDone(String pkg, String name, boolean ok, String message);
        /** Final summary: how many installed OK, how many failed, and their names. */
        void onComplete(int installed, int failed, List<String> failedNames);
    }

    /** Asset path of a game's bundled APK. */
    public static String assetPath(String pkg) { return "games/" + pkg + ".apk"; }

    /**
     * The subset of {@code games} that have no installed version code (null or
     * negative). Pure so it can be JVM-tested.
     */
    public static List<Game> missingGames(List<Game> games, java.util.function.Function<String, Long> installedVersionCodes) {
        List<Game> out = new ArrayList<>();
        for (Game g : games) {
            Long installed = installedVersionCodes.apply(g.pkg);
            // A null or negative code means not installed; a code of 0 counts as installed.
            if (installed == null || installed < 0) out.add(g);
        }
        return out;
    }

    /**
     * The subset of {@code manifest} entries whose version is newer than the installed
     * version coded into {@code installedVersionCodes}. Pure for JVM testing.
     */
    public static List<ManifestEntry> updateDelta(Map<String, ManifestEntry> manifest,
            java.util.function.Function<String, Long> installedVersionCodes) {
        List<ManifestEntry> out = new ArrayList<>();
        for (java.util.Map.Entry<String, ManifestEntry> e : manifest.entrySet()) {
            Long have = installedVersionCodes.apply(e.getKey());
            if (have == null || have < 0) continue;                 // not installed → install path handles it
            // Only a strictly greater code counts. Example: installed 5 and manifest 6 is
            // included, while manifest 5 is skipped.
            if (e.getValue().versionCode > have) out.add(e.getValue());
        }
        return out;
    }

    /**
     * One package to install. The APK bytes come from a caller-supplied
     * {@link Opener} so callers can stream from the bundled asset OR from a
     * separately-downloaded file, and so {@link #installMultiple} never knows
     * where the bytes came from.
     */
    public static class InstallFile {
        public final String pkg, name;
        public final Opener opener;
        public InstallFile(String pkg, String name, Opener opener) {
            this.pkg = pkg; this.name = name; this.opener = opener;
        }

        /** Source of APK bytes. */
        public interface Opener {
            InputStream open() throws Exception;
            /**
             * The value is passed straight to openWrite as the session's declared size.
             */
            long length(); // size if known, else -1
        }

        /** Read the APK from the app's bundled assets/ dir. */
        public static InstallFile fromAsset(Context ctx, Game g) {
            final String asset = BundleInstaller.assetPath(g.pkg);
            return new InstallFile(g.pkg, g.name, new Opener() {
                public InputStream open() throws Exception { return ctx.getAssets().open(asset); }
                public long length() {
                    android.content.res.AssetFileDescriptor afd = null;
                    // If the asset cannot be opened as a descriptor, the length falls back to -1.
                    try { afd = ctx.getAssets().openFd(asset); return afd.getLength(); }
                    catch (Exception e) { return -1; }
                    finally { if (afd != null) try { afd.close(); } catch (Exception ig) {} }
                }
            });
        }

        /** Read the APK from a downloaded file. */
        public static InstallFile fromFile(String pkg, String name, File f) {
            return new InstallFile(pkg, name, new Opener() {
                public InputStream open() throws Exception { return new FileInputStream(f); }
                public long length() { return f.length(); }
            });
        }
    }

    /**
     * Install {@code files} in one batch (multi-package session) on a background
     * thread, or one-by-one if the batch path fails. Results are delivered via
     * {@code listener}.
     */
    public static void installMultiple(final Activity activity,
                                       final List<InstallFile> files,
                                       final InstallListener listener) {
        // A null or empty list completes at once on the caller's thread with zero counts, and no
        // worker thread starts.
        if (files == null || files.isEmpty()) {
            listener.onComplete(0, 0, new ArrayList<>());
            return;
        }
        // From here on, listener callbacks come from this worker thread or from the status
        // receiver.
        new Thread(() -> {
            try {
                runMultiPackage(activity, files, listener);
            } catch (Exception e) {
                // Try a per-APK install instead of giving up.
                listener.onStatus("One-tap install unavailable — installing one by one…");
                // The fallback starts new sessions for every file, including those already written
                // as child sessions.
                try { runSequential(activity, files, listener); }
                catch (Exception e2) {
                    List<String> bad = new ArrayList<>();
                    for (InstallFile f : files) bad.add(f.name);
                    // If the fallback also throws, every file is reported failed through
                    // onComplete only, with no onPackageDone calls.
                    listener.onComplete(0, files.size(), bad);
                }
            }
        }).start();
    }

    /** The one-tap path: parent + children, one parent commit, parent result. */
    static void runMultiPackage(Activity activity, List<InstallFile> files, InstallListener listener) throws Exception {
        Context app = activity.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        StatusSink sink = new StatusSink(activity, listener);
        int parentId = -1;
        try {
            // --- Parent multi-package session.
            PackageInstaller.SessionParams parentParams =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parentParams.setMultiPackage();
            parentId = installer.createSession(parentParams);
            // This must be set before any commit so onReceive can tell the parent's result from a
            // child's.
            sink.parentSessionId = parentId;

            PackageInstaller.Session parent = installer.openSession(parentId);
            try {
                // --- Child sessions, one per APK.
                for (int i = 0; i < files.size(); i++) {
                    InstallFile f = files.get(i);
                    listener.onStatus("Preparing " + f.name + "…");
                    PackageInstaller.SessionParams cp =
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Declaring the package name is optional; ignore failures.
                    try { cp.setAppPackageName(f.pkg); } catch (Exception ig) {}
                    int childId = installer.createSession(cp);
                    // The child is tracked before commit so any status broadcast for it can be
                    // mapped back to its file by session id.
                    sink.trackChild(childId, f);
                    parent.addChildSessionId(childId);

                    PackageInstaller.Session child = installer.openSession(childId);
                    // A child is never committed on its own; the parent's commit below installs it.
                    try { writeApk(child, f); }
                    finally { try { child.close(); } catch (Exception ig) {} }
                }
            } finally { try { parent.close(); } catch (Exception ig) {} }

            // --- Single commit of the parent.
            listener.onStatus("Ready — approve the install to finish "
                    + files.size() + " app" + (files.size() == 1 ? "" : "s") + ".");
            // The parent is reopened because the first handle was closed in the finally above.
            PackageInstaller.Session pSession = installer.openSession(parentId);
            try { pSession.commit(sink.sender(app)); }
            finally { try { pSession.close(); } catch (Exception ig) {} }

            // --- Block until the parent's result (or timeout), then report
            //     every package's status.
            sink.awaitParent();

        } catch (Exception e) {
            // Abandon the sessions made so far, so their staged APK data doesn't stay behind.
            for (Integer sid : sink.sessions.keySet())
                try { installer.abandonSession(sid); } catch (Exception ig) {}
            if (parentId != -1) try { installer.abandonSession(parentId); } catch (Exception ig) {}
            throw e;
        } finally {
            // This runs on success and on exception, so the receiver is unregistered before the
            // fallback path creates its own sink.
            sink.release(app);
        }
    }

    /** Stream one APK's bytes into an open session. */
    static void writeApk(PackageInstaller.Session session, InstallFile f) throws Exception {
        long len = f.opener.length();
        OutputStream out = null; InputStream in = null;
        try {
            // The entry is named pkg plus ".apk". A length of -1 is passed when the size is
            // unknown.
            out = session.openWrite(f.pkg + ".apk", 0, len);
            in = f.opener.open();
            // The copy uses a 64 KiB buffer (65536 bytes).
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            // fsync runs before the stream is closed, so the written bytes are flushed to the
            // session before commit.
            session.fsync(out);
        } finally {
            if (in != null) try { in.close(); } catch (Exception ig) {}
            if (out != null) try { out.close(); } catch (Exception ig) {}
        }
    }

    /**
     * Per-APK fallback: install each package in its own single session, awaiting
     * each result before the next.
     */
    static void runSequential(Activity activity, List<InstallFile> files, InstallListener listener) throws Exception {
        Context app = activity.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        StatusSink sink = new StatusSink(activity, listener);
        int installed = 0; List<String> failed = new ArrayList<>();
        try {
            for (int i = 0; i < files.size(); i++) {
                InstallFile f = files.get(i);
                // The count is 1-based. Example: the third of five files shows "(3 of 5)".
                listener.onStatus("Installing " + f.name + " (" + (i + 1) + " of " + files.size() + ")…");
                PackageInstaller.SessionParams sp =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                try { sp.setAppPackageName(f.pkg); } catch (Exception ig) {}
                int sessionId = installer.createSession(sp);
                sink.trackSingle(sessionId, f);
                PackageInstaller.Session session = installer.openSession(sessionId);
                try { writeApk(session, f); session.commit(sink.sender(app)); }
                finally { try { session.close(); } catch (Exception ig) {} }

                // Each package may wait up to 10 minutes; a timeout or interrupt counts as a
                // failure.
                if (sink.awaitSingle(sessionId)) installed++;
                else failed.add(f.name);
            }
        } finally { sink.release(app); }
        // This is reached only if no step threw. An exception propagates after release, without
        // onComplete.
        listener.onComplete(installed, failed.size(), failed);
    }

    /**
     * Collects install statuses, resolves them to package entries, and lets callers
     * block until each batch's result is known. Two modes:
     *  - multi-package: wait for the PARENT session's result.
     *  - sequential:    wait for each SINGLE session's result.
     */
    static class StatusSink extends BroadcastReceiver {
        final Activity activity;
        final InstallListener listener;
        PendingIntent pending;

        /** sessionId → package metadata, insertion-ordered. */
        final Map<Integer, InstallFile> sessions = new LinkedHashMap<>();
        /** sessionId → result for non-parent sessions. */
        final Map<Integer, Boolean> singleResults = new java.util.HashMap<>();
        /** multi-package parent session id (multi mode). */
        int parentSessionId = -1;

        /**
         * lock guards the parent fields and singleResults. The monitor of this guards sessions,
         * pending and registered.
         */
        final Object lock = new Object();
        /** Set once the parent's result has arrived or waiting ended (multi mode). */
        boolean parentDone = false;
        boolean parentOk = false;
        String  parentCulprit = null;      // package named by the parent's failure status
        String  parentMessage = null;
        boolean registered = false;

        StatusSink(Activity activity, InstallListener listener) {
            this.activity = activity; this.listener = listener;
        }

        /**
         * The intent is created once and reused for every session, so all statuses reach this one
         * receiver. FLAG_MUTABLE lets the installer fill in the status and session-id extras.
         */
        synchronized PendingIntent pendingIntent(Context app) {
            if (pending == null) {
                Intent i = new Intent(ACTION_STATUS);
                // The explicit package keeps the status broadcast inside this app.
                i.setPackage(app.getPackageName());
                pending = PendingIntent.getBroadcast(app, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // Receive the status broadcasts through a runtime registration.
                app.registerReceiver(this,
                        new IntentFilter(ACTION_STATUS),
                        Context.RECEIVER_NOT_EXPORTED);
                registered = true;
            }
            return pending;
        }

        IntentSender sender(Context app) { return pendingIntent(app).getIntentSender(); }

        synchronized void trackChild(int childId, InstallFile f)    { sessions.put(childId, f); }
        synchronized void trackSingle(int sessionId, InstallFile f) { sessions.put(sessionId, f); }

        /** Unregister the receiver and unblock any waiters. */
        void release(Context app) {
            synchronized (this) {
                if (registered) {
                    try { app.unregisterReceiver(this); } catch (Exception ig) {}
                    registered = false;
                }
                // Treat any never-resolved session as failed so no caller hangs.
                synchronized (lock) {
                    // This also wakes awaitParent. parentOk stays false unless a success arrived,
                    // so the batch is then reported failed.
                    parentDone = true;
                    lock.notifyAll();
                    // Sessions with no result are marked failed so awaitSingle returns false.
                    // putIfAbsent keeps any result already received.
                    for (Integer sid : sessions.keySet())
                        singleResults.putIfAbsent(sid, false);
                    lock.notifyAll();
                }
            }
        }

        // ---------------- multi-package: wait for the parent's result ----------------

        /** Block until the parent's result arrives (or 10 min, fail it). */
        void awaitParent() {
            // The wait allows 10 * 60 * 1000 = 600000 ms.
            long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
            synchronized (lock) {
                while (!parentDone) {
                    long remain = deadline - System.currentTimeMillis();
                    if (remain <= 0) break;
                    // An interrupt ends the wait, and the outcome is whatever parentOk holds at
                    // that moment.
                    try { lock.wait(remain); } catch (InterruptedException e) { break; }
                }
                // Set even on timeout, so the reporting below runs with parentOk false unless a
                // success already came in.
                parentDone = true;
            }

            // Report per-package statuses from the parent's outcome.
            synchronized (this) {
                if (parentOk) {
                    // Packages are reported in the order their sessions were tracked.
                    for (InstallFile f : orderedFiles())
                        listener.onPackageDone(f.pkg, f.name, true, "Installed");
                    listener.onComplete(orderedFiles().size(), 0, new ArrayList<>());
                } else {
                    List<String> bad = new ArrayList<>();
                    for (InstallFile f : orderedFiles()) {
                        bad.add(f.name);
                        // Packages other than the reported culprit get a generic
                        // batch-failure message.
                        String msg = parentMessage != null ? parentMessage : "install failed";
                        // When no culprit was named, every package gets parentMessage, or "install
                        // failed" if that is null.
                        if (parentCulprit != null && !parentCulprit.equals(f.pkg))
                            msg = "install batch failed";
                        listener.onPackageDone(f.pkg, f.name, false, msg);
                    }
                    listener.onComplete(0, bad.size(), bad);
                }
            }
        }

        // ---------------- sequential: wait for one session's result ----------------

        /** Block until a single session's result arrives (or 10 min, fail it). */
        boolean awaitSingle(int sessionId) {
            long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
            synchronized (lock) {
                // The presence of a key, not its value, ends the wait, so a false result also
                // returns.
                while (!singleResults.containsKey(sessionId)) {
                    long remain = deadline - System.currentTimeMillis();
                    if (remain <= 0) break;
                    try { lock.wait(remain); } catch (InterruptedException e) { break; }
                }
                Boolean r = singleResults.get(sessionId);
                return r != null && r;
            }
        }

        // ---------------- shared ----------------

        private List<InstallFile> orderedFiles() { return new ArrayList<>(sessions.values()); }

        @Override public void onReceive(Context ctx, Intent intent) {
            // A missing status is read as failure. A missing session id becomes -1, which equals
            // parentSessionId while no parent exists.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            // Fall back to OTHER_PACKAGE_NAME when PACKAGE_NAME is absent; null is
            // tolerated since lookups go by session id.
            String pkg  = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            if (pkg == null) pkg = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
            String msg  = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

            // A pending-user-action status is not a result. It only launches the confirmation and
            // returns, so waiters keep blocking.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // NEW_TASK is added because the receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(confirm);
                        listener.onStatus("Waiting for your approval…");
                    } catch (Exception e) {
                        listener.onStatus("Couldn't show the install prompt.");
                    }
                }
                return;
            }

            // Looked up before taking lock: release takes this monitor, then lock.
            InstallFile f;
            synchronized (this) { f = sessions.get(sessionId); }
            synchronized (lock) {
                if (sessionId == parentSessionId) {
                    // Result for the entire multi-package batch.
                    parentDone = true;
                    // On failure, the package name and message from this broadcast are kept for
                    // the per-package report.
                    if (status == PackageInstaller.STATUS_SUCCESS) parentOk = true;
                    else { parentOk = false; parentCulprit = pkg; parentMessage = msg; }
                    lock.notifyAll();
                } else {
                    // A single or child session result, resolved by sessionId.
                    // In multi mode, a child's own result is reported here as well as in the
                    // summary from awaitParent.
                    boolean ok = status == PackageInstaller.STATUS_SUCCESS;
                    singleResults.put(sessionId, ok);
                    if (f != null) {
                        listener.onPackageDone(f.pkg, f.name, ok,
                                ok ? "Installed" : (msg != null && !msg.isEmpty() ? msg : "install failed"));
                    }
                    lock.notifyAll();
                }
            }
        }
    }
}
