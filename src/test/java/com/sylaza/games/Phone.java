package com.sylaza.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** The device's part in the tests, played through Robolectric's shadows, and waits for the app. */
final class Phone {
    private Phone() {}

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Register a package as installed, with a launcher activity when launchable. */
    static void install(String pkg, String versionName, long versionCode, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = versionName;
        pi.setLongVersionCode(versionCode);
        shadowOf(app().getPackageManager()).installPackage(pi);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, f);
        }
    }

    /** Run the main looper until cond holds; background work posts its results there. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The texts of the visible views under v, in view-tree order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first view under v whose text or content description is label. */
    static View find(View v, String label) {
        if (label.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && label.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    static String snack(MainActivity a) { return String.join(" ", texts(a.overlay)); }

    /** Wait for a dialog with this title, other than one already handled. */
    static AlertDialog dialog(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence message(AlertDialog d) { return shadowOf(d).getMessage(); }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system installer: sees sessions commit, and reports their results. */
    static final class Installer extends PackageInstaller.SessionCallback {
        final PackageInstaller pi = app().getPackageManager().getPackageInstaller();
        final LinkedBlockingQueue<Integer> committed = new LinkedBlockingQueue<>();

        Installer() { pi.registerSessionCallback(this, new Handler(Looper.getMainLooper())); }

        /** Wait for the next committed session; returns its id. */
        int nextCommit() {
            waitFor(() -> !committed.isEmpty());
            return committed.poll();
        }

        /** Report the result of a session as the system does; a success installs the package. */
        void report(int sessionId, boolean ok, String version, long versionCode) {
            String pkg = pi.getSessionInfo(sessionId).getAppPackageName();
            if (ok) install(pkg, version, versionCode, true);
            Intent i = new Intent(BundleInstaller.ACTION_STATUS).setPackage(app().getPackageName())
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
                    .putExtra(PackageInstaller.EXTRA_STATUS,
                            ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
            if (!ok) i.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
            app().sendBroadcast(i);
        }

        /** A commit finishes a session with success; an abandoned one finishes without. */
        @Override public void onFinished(int sessionId, boolean success) { if (success) committed.add(sessionId); }
        @Override public void onCreated(int sessionId) {}
        @Override public void onBadgingChanged(int sessionId) {}
        @Override public void onActiveChanged(int sessionId, boolean active) {}
        @Override public void onProgressChanged(int sessionId, float progress) {}
    }
}
