/*
 * Runs a launcher screen that lists a fixed set of games as cards: each card launches an installed
 * game or installs it from APKs packed inside this app, and a banner installs every missing one in
 * a single session. The update button asks UpdateManager for pending updates and splits out the
 * launcher's own entry. It then downloads the game APKs one after another, installs them together
 * through BundleInstaller, and finally offers the launcher update through the system installer. A
 * single busy flag is set for the whole of any install or update chain; it blocks new taps and
 * hides the install-all banner until a terminal callback clears it. Background callbacks post
 * their view work to the UI thread, and the content area is rebuilt from scratch on resume and
 * after every install so counts and badges match the installed state.
 */
package com.sylaza.games;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Game launcher with a built-in self-updater and bundled multi-install for the
 * games it ships.
 */
public class MainActivity extends Activity {

    /**
     * Shown in the title pill and in the footer text.
     */
    static final String VERSION_NAME = "2.2";
    static final int VERSION_CODE = 4;

    /**
     * Holds the theme, animation and haptics preferences read when building the UI.
     */
    Store store;
    UpdateManager updates;
    /**
     * Replaced on every refresh, so code must read colors through the current instance rather than
     * caching them.
     */
    UiKit ui;

    FrameLayout root;
    LinearLayout topBar;      // title area — rebuilt on theme changes
    LinearLayout content;     // dynamic: banners + grid
    LinearLayout bottomBar;   // update button and status
    FrameLayout overlay;      // snackbar layer
    TextView statusLabel;
    ProgressBar downloadBar;

    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a session install, an update check, the download chain or the launcher's own
     * download is running. Card taps, the update button and the banner all consult it. Every chain
     * that sets it has its own terminal paths that clear it (complete, error, cancel, stop).
     */
    volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: UiKit needs the stored theme, and buildShell must create root and content
        // before refresh writes into them.
        store = new Store(this);
        ui = new UiKit(this, store.getTheme(), store.getAnimations());
        updates = new UpdateManager(this, store);
        buildShell();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-render after returning from a session install / uninstall.
        refreshContent();
    }

    @Override
    protected void onDestroy() {
        // Asks the update manager to cancel any running download before the activity is torn down.
        updates.cancelDownload();
        super.onDestroy();
    }

    /**
     * Delegates to the current UiKit, so conversion follows whatever instance refresh last
     * created.
     */
    int dp(int d) { return ui.dp(d); }

    void haptic(View v) {
        // Honours the stored preference; VIRTUAL_KEY is the light key-press style of feedback.
        if (store.getHaptics()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // ---------------------------------------------------------------- layout

    /** Static chrome built once (root + bottom bar + overlay); content is rebuilt. */
    void buildShell() {
        // The root, column, bottom bar and overlay are created once; only the top bar and content
        // are cleared and refilled later.
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setPadding(dp(20), dp(20), dp(20), dp(4));
        column.addView(topBar);

        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all space left between the top bar and
        // the bottom bar, which keeps the bottom bar pinned to the bottom edge.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(4), dp(20), dp(12));
        scroll.addView(content);
        column.addView(scroll, sp);

        // Bottom bar with the update button and status.
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        // Radius 0 gives the bar square corners while still using the theme's card color.
        bottomBar.setBackground(ui.rounded(ui.card, 0));
        bottomBar.setPadding(dp(16), dp(10), dp(16), dp(12));
        bottomBar.setElevation(dp(8));
        column.addView(bottomBar);

        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Added after the column, so the FrameLayout draws it on top and snackbars float over the
        // content.
        overlay = UiKit.snackContainer(this);
        root.addView(overlay);

        setContentView(root);
        // Built once here; refresh and refreshContent leave the bottom bar's views in place.
        buildBottomBar();
    }

    void buildBottomBar() {
        // Clearing first makes the method safe to call more than once without duplicating views.
        bottomBar.removeAllViews();

        TextView updateBtn = new TextView(this);
        updateBtn.setText("⟳  UPDATE EVERYTHING");
        updateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        updateBtn.setTypeface(Typeface.DEFAULT_BOLD);
        updateBtn.setTextColor(0xFFFFFFFF);
        updateBtn.setGravity(Gravity.CENTER);
        // Fixed teal color, independent of the chosen theme.
        updateBtn.setBackground(ui.rounded(0xFF00695C, 14));
        updateBtn.setElevation(dp(4));
        updateBtn.setPadding(dp(14), dp(14), dp(14), dp(14));
        updateBtn.setFocusable(true);
        updateBtn.setClickable(true);
        updateBtn.setContentDescription("Update everything");
        updateBtn.setMinHeight(dp(56));
        // The click animates, gives haptic feedback, then calls updateEverything, which returns at
        // once while anything else is running.
        updateBtn.setOnClickListener(v -> {
            ui.pressAnim(v);
            haptic(v);
            updateEverything();
        });
        bottomBar.addView(updateBtn);

        statusLabel = new TextView(this);
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusLabel.setTextColor(ui.accent);
        statusLabel.setGravity(Gravity.CENTER);
        // Hidden until setStatus shows it; hideStatus hides it again.
        statusLabel.setVisibility(View.GONE);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        slp.topMargin = dp(8);
        bottomBar.addView(statusLabel, slp);

        downloadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 matches the percent values passed from download progress.
        downloadBar.setMax(100);
        downloadBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dlp.topMargin = dp(6);
        bottomBar.addView(downloadBar, dlp);
    }

    /** Full refresh: rebuild theme, top bar, and content. */
    void refresh() {
        // Rebuilt from the stored theme and animation settings; root is not recreated, so its
        // background must be reset here by hand.
        ui = new UiKit(this, store.getTheme(), store.getAnimations());
        root.setBackgroundColor(ui.bg);
        // refreshContent rebuilds the top bar too.
        refreshContent();
    }

    void buildTopBar() {
        // Cleared first because refreshContent calls this on every rebuild.
        topBar.removeAllViews();

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText("Ollie's Games");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ui.text);
        title.setLetterSpacing(-0.01f);
        // Width 0 with weight 1 lets the title fill the row and pushes the version pill to the
        // right edge.
        titleRow.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        titleRow.addView(ui.pill("v" + VERSION_NAME, 0xFF00695C));
        topBar.addView(titleRow);

        TextView sub = new TextView(this);
        int installedCount = 0;
        // Queries each game's package on every rebuild; for example, with two of five games
        // present the subtitle reads "2 of 5 installed".
        for (Game g : Game.ALL) if (updates.isInstalled(g.pkg)) installedCount++;
        sub.setText(installedCount + " of " + Game.ALL.length + " installed — tap to play");
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sub.setTextColor(ui.subtext);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = dp(2);
        topBar.addView(sub, slp);
    }

    /** Rebuild the dynamic content: installed count, install-all banner + the app grid. */
    void refreshContent() {
        // Everything below is rebuilt from scratch, so the count, card badges and the banner
        // reflect the current install state.
        buildTopBar();
        // The banner is added before the section header so it sits at the top; it passes 0 as its
        // entrance index.
        content.removeAllViews();
        buildInstallAllBanner(0);

        content.addView(ui.sectionHeader("Your games"));

        GridLayout grid = new GridLayout(this);
        // Recomputed on each rebuild from the current screen width.
        grid.setColumnCount(columnCount());
        int idx = 0;
        for (Game g : Game.ALL) {
            grid.addView(appCard(g, idx), cardLp());
            // Animates the card just added, passing its position so each card gets its own index.
            ui.entrance(grid.getChildAt(grid.getChildCount() - 1), idx);
            idx++;
        }
        content.addView(grid);

        TextView foot = new TextView(this);
        foot.setText("Ollie's Games v" + VERSION_NAME + " · long-press an app for info / uninstall");
        foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        foot.setTextColor(ui.subtext);
        foot.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        flp.topMargin = dp(24);
        content.addView(foot, flp);
    }

    /** Equal-width grid cells: weight 1 across the grid's columns. */
    GridLayout.LayoutParams cardLp() {
        // Width 0 combined with a column weight of 1 makes every column share the grid width
        // equally. UNDEFINED lets GridLayout put the card in the next free cell. With 2 columns,
        // each card gets half the width minus its 12dp of horizontal margin.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        return lp;
    }

    /** 2 columns on phone-width screens, 3 on tablet-width, based on width in dp. */
    int columnCount() {
        // Converts pixels to dp. For example, 1080 px at density 2.625 is about 411 dp, giving 2
        // columns, while 1600 px at density 2.0 is 800 dp, giving 3.
        float widthDp = getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density;
        return widthDp >= 700 ? 3 : 2;
    }

    LinearLayout appCard(Game g, int animIndex) {
        // Read once and used for the accessibility text, the badge and nothing else; taps re-check
        // the state later.
        boolean installed = updates.isInstalled(g.pkg);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(ui.cardBg(g.color));
        card.setElevation(dp(4));
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setFocusable(true);
        card.setClickable(true);
        // Minimum height only, so larger text can still grow the card.
        card.setMinimumHeight(dp(168));
        // Screen readers announce the name together with the install state.
        card.setContentDescription(g.name + (installed ? ", installed" : ", not installed"));

        TextView glyph = new TextView(this);
        glyph.setText(g.glyph);
        glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        glyph.setTextColor(g.color);
        glyph.setGravity(Gravity.CENTER);
        card.addView(glyph);

        TextView name = new TextView(this);
        name.setText(g.name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(ui.text);
        name.setGravity(Gravity.CENTER);
        // Names are kept to one line and descriptions to two, so cards in a row stay similar in
        // height.
        name.setMaxLines(1);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nlp.topMargin = dp(8);
        card.addView(name, nlp);

        TextView desc = new TextView(this);
        desc.setText(g.desc);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        desc.setTextColor(ui.subtext);
        desc.setGravity(Gravity.CENTER);
        desc.setMaxLines(2);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dlp.topMargin = dp(2);
        card.addView(desc, dlp);

        // State badge.
        View badge;
        if (installed) {
            String v = updates.installedVersionName(g.pkg);
            // A null version name still gives a badge, shown as "v? installed".
            badge = ui.pill("v" + (v != null ? v : "?") + " installed", 0xFF00695C);
        } else {
            // Included but not installed yet → one tap installs it from the bundle.
            badge = ui.pill("Included — tap to install", 0xFF2E7D32);
        }
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.topMargin = dp(10);
        blp.gravity = Gravity.CENTER;
        card.addView(badge, blp);

        // The tap goes to onCardTap, which decides between launching and installing.
        card.setOnClickListener(v -> {
            ui.pressAnim(v);
            haptic(v);
            onCardTap(g);
        });
        card.setOnLongClickListener(v -> {
            haptic(v);
            showAppOptions(g);
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        });
        return card;
    }

    /** Tap: launch an installed game, or install it from the bundle if it isn't
     *  installed yet. */
    void onCardTap(Game g) {
        // Rejects taps while any install or update chain holds busy, including the update flow,
        // even though the message mentions an install.
        if (busy) {
            ui.snackbar(overlay, "Please wait — install in progress", null, null);
            return;
        }
        if (updates.isInstalled(g.pkg)) {
            launchApp(g);
            return;
        }
        // Only reached for games not installed; the install starts only if the user confirms.
        new AlertDialog.Builder(this)
                .setTitle("Install " + g.name + "?")
                .setMessage(g.desc + "\n\nIt's included in this app — no download needed. "
                        + "One tap installs it.")
                .setPositiveButton("Install", (d, w) -> installBundled(g))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Install a single bundled game. */
    void installBundled(Game g) {
        // A one-file list goes through the same session path that install-all uses.
        List<BundleInstaller.InstallFile> files = new ArrayList<>();
        files.add(BundleInstaller.InstallFile.fromAsset(this, g));
        runSessionInstall(files, "Installing " + g.name + "…");
    }

    /** Install every bundled game that isn't installed yet. */
    void installAllGames() {
        // The lookup gives BundleInstaller each package's installed version code, and
        // BundleInstaller decides which games count as missing.
        final List<Game> missing = BundleInstaller.missingGames(
                Arrays.asList(Game.ALL), pkg -> updates.installedVersionCode(pkg));
        if (missing.isEmpty()) {
            ui.snackbar(overlay, "All games already installed ✓", null, null);
            return;
        }
        StringBuilder names = new StringBuilder();
        // Each name gets its own bullet line; trim drops the trailing newline before the dialog
        // text is added.
        for (Game g : missing) names.append("• ").append(g.name).append("\n");
        new AlertDialog.Builder(this)
                .setTitle("Install all " + missing.size() + " games?")
                .setMessage(names.toString().trim()
                        + "\n\nEverything is included in this app — no downloads. "
                        + "One approval installs them all.")
                .setPositiveButton("Install all", (d, w) -> {
                    // Install files are created only after the user confirms, from the list
                    // captured when the dialog opened.
                    List<BundleInstaller.InstallFile> files = new ArrayList<>();
                    for (Game g : missing) files.add(BundleInstaller.InstallFile.fromAsset(this, g));
                    runSessionInstall(files, "Installing " + missing.size() + " games…");
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Run a multi-APK session install, showing live progress and a final summary.
     *  The optional afterSummary runs once the summary is shown. Sets {@link #busy}
     *  while running. */
    void runSessionInstall(List<BundleInstaller.InstallFile> files, String statusMsg) {
        // Convenience overload with no follow-up action.
        runSessionInstall(files, statusMsg, null);
    }

    void runSessionInstall(List<BundleInstaller.InstallFile> files, String statusMsg,
                           Runnable afterSummary) {
        // Set before the install starts and cleared only in onComplete.
        busy = true;
        setStatus(statusMsg, true);

        final List<String> failedNames = new ArrayList<>();
        // A one-element array lets the lambdas increment the count. Each increment runs on the UI
        // thread via runOnUiThread.
        final int[] okCount = {0};

        BundleInstaller.installMultiple(this, files, new BundleInstaller.InstallListener() {
            @Override public void onStatus(String message) {
                // Each callback posts its work to the UI thread, because views may only be changed
                // there.
                runOnUiThread(() -> setStatus(message, true));
            }

            @Override public void onPackageDone(String pkg, String label, boolean success, String error) {
                runOnUiThread(() -> {
                    if (success) {
                        okCount[0]++;
                        // For example, the second success out of three files shows "Name — done (2
                        // of 3)".
                        setStatus(label + " — done (" + okCount[0] + " of " + files.size() + ")", true);
                    } else {
                        failedNames.add(label);
                        setStatus(label + ": " + error, true);
                    }
                });
            }

            @Override public void onComplete(int installed, int failed, List<String> failedLabels) {
                runOnUiThread(() -> {
                    // busy must be cleared before refreshContent, because buildInstallAllBanner
                    // skips the banner while busy; the banner then reappears if games are still
                    // missing.
                    busy = false;
                    hideStatus();
                    refreshContent();
                    if (failed == 0) {
                        // The plural depends on the count: 1 gives "1 app installed", 3 gives "3
                        // apps installed".
                        ui.snackbar(overlay, installed + " app" + (installed == 1 ? "" : "s")
                                + " installed 🎉", null, null);
                    } else {
                        StringBuilder msg = new StringBuilder();
                        for (String n : failedLabels) msg.append("• ").append(n).append("\n");
                        // Failed names come from the listener's failedLabels list.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Installed " + installed + ", " + failed + " had a problem")
                                .setMessage("These didn't install:\n" + msg.toString().trim()
                                        + "\n\nYou can retry them from the grid.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    // show() does not block, so this runs while the summary is on screen; the
                    // update flow uses it to open the launcher-update dialog.
                    if (afterSummary != null) afterSummary.run();
                });
            }
        });
    }

    /** The "Install all" banner — shows whenever any bundled game isn't installed
     *  yet and nothing is running. */
    void buildInstallAllBanner(int idx) {
        // Recomputed on every rebuild, so the count in the banner matches the current install
        // state.
        List<Game> missing = BundleInstaller.missingGames(
                Arrays.asList(Game.ALL), pkg -> updates.installedVersionCode(pkg));
        // No banner when nothing is missing, or while a chain is running so a second install can't
        // be started from it.
        if (missing.isEmpty() || busy) return;

        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackground(ui.cardBg(0xFF2E7D32));
        banner.setElevation(dp(6));
        banner.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.bottomMargin = dp(12);

        TextView title = new TextView(this);
        title.setText("🎁 " + missing.size() + " games included — not installed yet");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ui.text);
        banner.addView(title);

        TextView desc = new TextView(this);
        desc.setText("One tap installs them all. No downloads — they're inside this app.");
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        desc.setTextColor(ui.subtext);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dlp.topMargin = dp(4);
        dlp.bottomMargin = dp(10);
        banner.addView(desc, dlp);

        // The button calls installAllGames, which recomputes the missing set and asks for
        // confirmation.
        banner.addView(ui.button("⬇ Install all " + missing.size() + " games", 0xFF2E7D32,
                v -> installAllGames()));

        content.addView(banner, blp);
        ui.entrance(banner, idx);
    }

    // ----------------------------------------------------------- self-update

    void updateEverything() {
        // Ignores the tap while this activity or the update manager reports work in progress.
        if (busy || updates.isCheckBusy() || updates.isDownloading()) { return; }
        // Held through the whole check, confirm, download and install chain; each path that ends
        // the chain clears it.
        busy = true;
        setStatus("Checking for updates…", true);

        updates.checkForUpdates(new UpdateManager.CheckListener() {
            @Override public void onStatus(String message) {
                runOnUiThread(() -> setStatus(message, true));
            }

            // The split runs on whichever thread delivers the result; only the view work is posted
            // to the UI thread.
            @Override public void onResult(List<ManifestEntry> toUpdate) {
                ManifestEntry self = null;
                List<ManifestEntry> games = new ArrayList<>();
                for (ManifestEntry e : toUpdate) {
                    if (Game.SELF_PKG.equals(e.pkg)) self = e;
                    else games.add(e);
                }
                // Copied into a final local so the lambda below can capture it.
                final ManifestEntry selfUpdate = self;
                runOnUiThread(() -> {
                    if (games.isEmpty() && selfUpdate == null) {
                        busy = false;
                        hideStatus();
                        ui.snackbar(overlay, "All up to date ✓", null, null);
                        return;
                    }
                    // busy stays true here; confirmUpdateEverything's dialog buttons decide when
                    // to release it.
                    confirmUpdateEverything(games, selfUpdate);
                });
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    busy = false;
                    hideStatus();
                    // Retry calls updateEverything again; busy has just been cleared, so the retry
                    // passes the guard.
                    ui.snackbar(overlay, message, "Retry", v -> updateEverything());
                });
            }
        });
    }

    /** Show the pending updates with the total download size, then download and
     *  install them on confirmation. */
    void confirmUpdateEverything(final List<ManifestEntry> games, final ManifestEntry selfUpdate) {
        StringBuilder lines = new StringBuilder();
        for (ManifestEntry e : games) {
            Game g = Game.byPackage(e.pkg);
            // Uses the local game name when the package is known, otherwise the manifest's own
            // name.
            lines.append("• ").append(g != null ? g.name : e.name)
                    .append(" — v").append(e.version).append("\n");
        }
        // The launcher's own entry is listed in the dialog, but it is not counted or sized below.
        if (selfUpdate != null) {
            lines.append("• Ollie's Games (this app) — v")
                    .append(selfUpdate.version).append("\n");
        }

        // Sizing runs on a separate thread, keeping the UI thread free while each URL is probed.
        new Thread(() -> {
            long totalBytes = 0;
            // Starts false when there are no game updates, so a launcher-only update gets no size
            // text. Any non-positive probe result drops the size text entirely. For example,
            // 3,000,000 + 5,000,000 bytes give 8,000,000, which formatMb rounds up to 8 MB.
            boolean sized = !games.isEmpty();
            for (ManifestEntry e : games) {
                // Game.byPackage may return null; effectiveUrl receives it as is.
                long b = UpdateManager.probeSize(e.effectiveUrl(Game.byPackage(e.pkg)));
                if (b <= 0) { sized = false; break; }
                totalBytes += b;
            }
            final String sizeText = (sized && totalBytes > 0)
                    ? " (~" + formatMb(totalBytes) + " to download)" : "";
            final String message = lines.toString().trim()
                    + "\n\n" + games.size() + " app update" + (games.size() != 1 ? "s" : "")
                    + sizeText + ". They'll download, verify, and install one after another.";
            runOnUiThread(() -> {
                // Removes the checking status before the dialog; busy stays true until a button is
                // chosen.
                hideStatus();
                new AlertDialog.Builder(this)
                        .setTitle("Update everything?")
                        .setMessage(message)
                        .setPositiveButton("Update everything", (d, w) ->
                                downloadThenInstallAll(games, selfUpdate, 0, new ArrayList<>()))
                        .setNegativeButton("Cancel", (d, w) -> { busy = false; refreshContent(); })
                        .setOnCancelListener(d -> { busy = false; refreshContent(); })
                        .show();
            });
        }).start();
    }

    /** Download each update's APK in turn, then install the collected set together. */
    void downloadThenInstallAll(final List<ManifestEntry> games, final ManifestEntry selfUpdate,
                                final int i, final List<BundleInstaller.InstallFile> ready) {
        // Each step downloads entry i and then calls itself with i + 1. For three updates, indexes
        // 0, 1 and 2 download in turn, and the call with i = 3 installs what was collected.
        if (i >= games.size()) {
            installDownloadedUpdates(ready, selfUpdate);
            return;
        }
        final ManifestEntry entry = games.get(i);
        // g may be null for packages missing from the local table; download receives it unchanged.
        final Game g = Game.byPackage(entry.pkg);
        // Shows a 1-based position, for example "(2 of 3)".
        setStatus("Downloading " + entry.name + " (" + (i + 1) + " of " + games.size() + ")…", true);

        updates.download(entry, g, new UpdateManager.DownloadListener() {
            @Override public void onProgress(int percent) {
                runOnUiThread(() -> {
                    downloadBar.setVisibility(View.VISIBLE);
                    // A negative percent is shown as an indeterminate bar with no number.
                    if (percent < 0) {
                        downloadBar.setIndeterminate(true);
                        setStatus("Downloading " + entry.name + "…", false);
                    } else {
                        downloadBar.setIndeterminate(false);
                        downloadBar.setProgress(percent);
                        setStatus("Downloading " + entry.name + " — " + percent + "%", false);
                    }
                });
            }

            @Override public void onReady(ManifestEntry downloaded, File apk) {
                // The file is added before the next step is posted, so the list already holds it
                // when the final step installs.
                ready.add(BundleInstaller.InstallFile.fromFile(downloaded.pkg, downloaded.name, apk));
                // Posted to the main thread, since the next step changes views.
                runOnUiThread(() -> downloadThenInstallAll(games, selfUpdate, i + 1, ready));
            }

            // Continue skips this entry without adding a file. Stop ends the chain, releases busy,
            // and installs none of the files already downloaded.
            @Override public void onError(String message) {
                runOnUiThread(() -> {
                    hideStatus();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Couldn't download " + entry.name)
                            .setMessage(message + "\n\nContinue with the other updates?")
                            .setPositiveButton("Continue", (d, w) ->
                                    downloadThenInstallAll(games, selfUpdate, i + 1, ready))
                            .setNegativeButton("Stop", (d, w) -> { busy = false; refreshContent(); })
                            .setOnCancelListener(d -> { busy = false; refreshContent(); })
                            .show();
                });
            }
        });
    }

    /** Install the downloads as one session, then offer the launcher's own
     *  update once they finish. */
    void installDownloadedUpdates(final List<BundleInstaller.InstallFile> files,
                                  final ManifestEntry selfUpdate) {
        // The list is empty when every download was skipped or when only the launcher had an
        // update. busy is released first; the launcher download sets it again only if the user
        // agrees.
        if (files.isEmpty()) {
            busy = false;
            hideStatus();
            if (selfUpdate != null) offerSelfUpdate(selfUpdate);
            else { ui.snackbar(overlay, "Nothing to install", null, null); refreshContent(); }
            return;
        }
        // The launcher update is offered only after the game install completes, so the launcher is
        // the last thing replaced.
        runSessionInstall(files, "Installing updates…", () -> {
            if (selfUpdate != null) offerSelfUpdate(selfUpdate);
        });
    }

    /** The launcher's own update is downloaded and handed to the system
     *  package installer. */
    void offerSelfUpdate(ManifestEntry self) {
        new AlertDialog.Builder(this)
                .setTitle("Ollie's Games v" + self.version + " is available")
                .setMessage("This is the launcher itself — it'll download and open the "
                        + "installer. Your games stay put.")
                .setPositiveButton("Download", (d, w) -> {
                    // busy is set only when the user picks Download; choosing Later leaves it
                    // clear.
                    busy = true;
                    setStatus("Downloading Ollie's Games v" + self.version + "…", true);
                    // Passes no Game, since the launcher is not one of the listed games.
                    updates.download(self, null, new UpdateManager.DownloadListener() {
                        @Override public void onProgress(int percent) {
                            runOnUiThread(() -> {
                                downloadBar.setVisibility(View.VISIBLE);
                                // A negative percent turns the bar indeterminate and leaves the
                                // last progress value in place.
                                downloadBar.setIndeterminate(percent < 0);
                                if (percent >= 0) downloadBar.setProgress(percent);
                                setStatus("Downloading Ollie's Games — "
                                        + (percent < 0 ? "…" : percent + "%"), false);
                            });
                        }

                        @Override public void onReady(ManifestEntry ready, File apk) {
                            runOnUiThread(() -> {
                                // busy is cleared before the installer call, so it is released
                                // whether or not installApk throws.
                                busy = false;
                                hideStatus();
                                try {
                                    // Any exception from starting the installer is caught and
                                    // shown as a snackbar.
                                    updates.installApk(apk);
                                    ui.snackbar(overlay, "Opening installer… approve to finish.", null, null);
                                } catch (Exception ex) {
                                    ui.snackbar(overlay, "Couldn't open installer", null, null);
                                }
                                refreshContent();
                            });
                        }

                        @Override public void onError(String message) {
                            runOnUiThread(() -> {
                                busy = false;
                                hideStatus();
                                refreshContent();
                                ui.snackbar(overlay, message, null, null);
                            });
                        }
                    });
                })
                .setNegativeButton("Later", null)
                .show();
    }

    static String formatMb(long bytes) {
        // Rounds up to whole mebibytes: 1 byte gives 1 MB, 1,048,576 gives 1 MB, and 1,048,577
        // gives 2 MB.
        long mb = (bytes + (1024 * 1024) - 1) / (1024 * 1024);
        return mb + " MB";
    }

    // -------------------------------------------------------------- helpers

    void launchApp(Game g) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            // Throwing here lets one catch handle that case and a failing startActivity, and both
            // offer Retry.
            Intent i = getPackageManager().getLaunchIntentForPackage(g.pkg);
            if (i == null) throw new Exception("no launch intent");
            // The game starts in its own task rather than on top of the launcher's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            ui.snackbar(overlay, g.name + " couldn't start", "Retry", v -> launchApp(g));
        }
    }

    void showAppOptions(Game g) {
        boolean installed = updates.isInstalled(g.pkg);
        // Option order matters: index 0 is always App info, and the uninstall entry exists only
        // when the game is installed.
        String[] options = installed
                ? new String[]{"App info", "Uninstall " + g.name}
                : new String[]{"App info"};
        new AlertDialog.Builder(this)
                .setTitle(g.name)
                .setItems(options, (d, which) -> {
                    if (which == 0) {
                        // A package: URI opens the system settings page for that app.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + g.pkg));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { startActivity(i); } catch (Exception e) {
                            ui.snackbar(overlay, "Couldn't open app info", null, null);
                        }
                    } else {
                        // ACTION_DELETE hands the uninstall to the system, which asks the user;
                        // onResume then rebuilds the grid with the new state.
                        Intent i = new Intent(Intent.ACTION_DELETE,
                                Uri.parse("package:" + g.pkg));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try { startActivity(i); } catch (Exception e) {
                            ui.snackbar(overlay, "Couldn't open uninstaller", null, null);
                        }
                    }
                }).show();
    }

    /**
     * The null checks cover calls made before buildBottomBar has created the views. busyMode true
     * makes the bar indeterminate; download progress passes false to keep it determinate.
     */
    void setStatus(String text, boolean busyMode) {
        if (statusLabel != null) {
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(text);
        }
        if (downloadBar != null) {
            downloadBar.setVisibility(View.VISIBLE);
            downloadBar.setIndeterminate(busyMode);
        }
    }

    /**
     * Hides the label and the progress bar together.
     */
    void hideStatus() {
        if (statusLabel != null) statusLabel.setVisibility(View.GONE);
        hideDownloadProgress();
    }

    /**
     * Hides only the bar and leaves the status text as it is.
     */
    void hideDownloadProgress() {
        if (downloadBar != null) downloadBar.setVisibility(View.GONE);
    }
}
