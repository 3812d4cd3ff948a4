/*
 * Drives the launcher menu for the selected game. refresh rebuilds the whole menu from the files
 * under the game's directory, such as the ROM, the built module, the resume state and save states
 * from other ROMs, so each step that changes those files ends by calling it. Picked files come
 * back through onActivityResult, which does the copying on a worker thread and then shows a
 * message or starts a build on the UI thread. The building flag is shared by both build paths: it
 * blocks a second build and game switching. In a suite, the chosen game id is stored and the
 * shoulder buttons cycle through the games.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: sets up the ROM, builds the game module, manages saves and
 * save states. In a suite it shows a game switcher over the same flow.
 */
public class NtrLauncherActivity extends Activity {

    /**
     * Kept in SUITE_PREFS rather than in the per-game prefs() file, so the selection can be read
     * before cfg is known.
     */
    private static final String PREF_SELECTED_GAME = "selected_game";
    private static final String SUITE_PREFS = "suite_prefs";

    /**
     * Read once in onResume and removed there, so a later resume of the same intent does not
     * relaunch again.
     */
    static final String EXTRA_RELAUNCH = "relaunch";

    /**
     * The selected game. Every path helper below reads it on each call, so replacing it in
     * selectGame points all file locations at the new game.
     */
    private GameConfig cfg;
    /** UI-thread flag, set while onActivityResult's worker copies a picked file for cfg. */
    private boolean copying;
    private GameRegistry registry;
    private LauncherLook look;

    /**
     * onActivityResult dispatches on these codes. Any code not matched by an import branch falls
     * through to exportSave, and EXPORT_SAVE relies on that.
     */
    private static final int PICK_ROM = 1, PICK_SAVE = 2, EXPORT_SAVE = 3,
            PICK_MODULE = 4, PICK_OLD_ROM = 5,
            EXPORT_SUITE_BUNDLE = 6, IMPORT_SUITE_BUNDLE = 7;

    private static final String MODULE_HELP =
            "The game is compiled from your ROM on this phone once, so nothing from the game is downloaded. " +
            "It takes a few minutes, once.";

    private File gameFiles() { return GameRegistry.filesDir(this, cfg); }
    private File rom() { return new File(gameFiles(), cfg.romRelPath); }
    /**
     * The module shares the game/ directory with built-for.txt and optimised.txt. uninstallGame
     * removes that whole tree.
     */
    private File module() { return new File(gameFiles(), "game/" + cfg.moduleLibName); }
    private File moduleStamp() { return new File(gameFiles(), "game/built-for.txt"); }
    private String appStamp() { return GameBuilder.appStamp(this); }

    // The module is stamped with the app it was built for: it is stale when
    // that stamp differs from this app's.
    private boolean moduleStale() {
        // Returns true only for shell games that have both a module and a stamp whose trimmed
        // first line differs from appStamp(). An empty stamp file counts as stale, while a read
        // error counts as fresh. A module that was never built is handled by refresh's build
        // prompt, not here.
        if (!cfg.shell || !module().isFile() || !moduleStamp().isFile()) return false;
        try (BufferedReader r = new BufferedReader(new FileReader(moduleStamp()))) {
            String line = r.readLine();
            return !(line != null && line.trim().equals(appStamp()));
        } catch (IOException e) { return false; }
    }

    private File save() { return new File(gameFiles(), cfg.saveRelPath); }
    private File resume(String ext) { return new File(gameFiles(), "states/resume." + ext); }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // the next onResume reads this intent, not the one from onCreate
        setIntent(intent);
    }

    // Waits (until the deadline) for the ":game" process to be gone, then
    // continues the game.
    private void relaunchWhenGameGone(final long until) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean alive = false;
        // The list can be null, and that case is treated as no process found. The game process
        // belongs to this package, so the list includes it.
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) for (ActivityManager.RunningAppProcessInfo p : procs)
            if (p.processName.equals(getPackageName() + ":game")) alive = true;
        // Polls every 100 ms on the UI thread through the decor view. With onResume's 4000 ms
        // deadline, that is at most about 40 checks.
        if (alive && System.currentTimeMillis() < until) {
            getWindow().getDecorView().postDelayed(
                    () -> relaunchWhenGameGone(until), 100);
            return;
        }
        // Reached once the process is gone or the deadline has passed, so the game is started with
        // continue in either case.
        startActivity(new Intent(this, cfg.gameActivityClass)
                .putExtra("game_id", cfg.gameId)
                .putExtra("continue", true));
    }

    /** Tags the intent with the selected game and starts it. */
    private void launchGame(Intent intent) {
        // Menu launches, bench runs and migration all go through here, so the game activity always
        // knows which game to load.
        intent.putExtra("game_id", cfg.gameId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        registry = GameRegistry.of(this);
        SharedPreferences sp = getSharedPreferences(SUITE_PREFS, MODE_PRIVATE);
        // The last selected id is looked up on each create, so the launcher reopens on the same
        // game.
        cfg = registry.byId(sp.getString(PREF_SELECTED_GAME, ""));
        // look has to exist and its root has to be installed before refresh, because refresh draws
        // into it.
        look = new LauncherLook(this, cfg);
        setContentView(look.root);
        refresh();
    }

    private void selectGame(GameConfig next) {
        // Compares by identity, so tapping the current tab writes nothing and skips the redraw.
        // The game stays while a picked file is copied, since the copy reads cfg.
        if (next == cfg || copying) return;
        cfg = next;
        getSharedPreferences(SUITE_PREFS, MODE_PRIVATE)
                .edit().putString(PREF_SELECTED_GAME, cfg.gameId).apply();
        look.setGameConfig(cfg);
        refresh();
    }

    // Suite-only: the shoulder buttons cycle the selected game tab.
    // Single-game flavors never see this branch's condition true.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Switching is blocked while building, because the build's thread and dialog read cfg and
        // the path helpers, and the game must not change underneath them.
        if (!building && registry != null && registry.isSuite()
                && (keyCode == KeyEvent.KEYCODE_BUTTON_L1
                    || keyCode == KeyEvent.KEYCODE_BUTTON_R1)) {
            List<GameConfig> list = registry.games();
            if (list.size() > 1) {
                int idx = 0;
                for (int i = 0; i < list.size(); i++) {
                    // Finds the current game by identity. If cfg is not in the list, idx stays 0.
                    if (list.get(i) == cfg) { idx = i; break; }
                }
                int dir = keyCode == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : -1;
                // Wraps both ways. With 3 games, L1 from index 0 gives (0 - 1 + 3) % 3 = 2, the
                // last game, and R1 from index 2 gives (2 + 1 + 3) % 3 = 0.
                int next = (idx + dir + list.size()) % list.size();
                selectGame(list.get(next));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        look.hideSystemBars();   // re-applied every resume
        // Redrawn on each resume so the menu matches files the game process may have changed, such
        // as a new resume state.
        refresh();
        // update check; the strip shows on the next refresh
        UpdateCheck.maybeCheck(this, cfg, prefs(), this::refresh);
        // Re-attaches only for shell games, while nothing is building here and the optimizer
        // service is still running. In a suite it also requires the service to be building this
        // game. buildGame then sees the running service and keeps the module in place.
        if (cfg.shell && !building && OptimizeService.running()
                && (!registry.isSuite()
                    || cfg.gameId.equals(OptimizeService.activeGameId)))
            buildGame(false);      // re-attach to a build that outlived the UI
        // Clear a leftover migration build, unless one is building or ready
        if (!building && !migrationReady)
            GameBuilder.deleteTree(Migrate.module(gameFiles(), cfg).getParentFile());
        // Bench mode: bypass the menu and go straight to the game, exiting
        // after bench_frames frames; unpaced unless bench_paced is set.
        if (getIntent() != null && getIntent().getIntExtra("bench_frames", 0) > 0) {
            // Example: bench_frames=600 without bench_paced gives unpaced=true, exit_after=600 and
            // continue=false.
            int n = getIntent().getIntExtra("bench_frames", 0);
            boolean cont = getIntent().getBooleanExtra("bench_continue", false);
            // Only bench_frames is removed. That alone stops the bench from starting again, since
            // the other bench extras are read only when it is present.
            getIntent().removeExtra("bench_frames");
            boolean paced = getIntent().getBooleanExtra("bench_paced", false);
            launchGame(new Intent(this, cfg.gameActivityClass)
                    .putExtra("unpaced", !paced)
                    .putExtra("exit_after", n)
                    .putExtra("continue", cont));
        }
        // Asked to relaunch: continue the game once its process is gone,
        // if there is a resume state.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RELAUNCH, false)) {
            // Removed before the resume check, so a missing state does not leave the request
            // pending for the next resume.
            getIntent().removeExtra(EXTRA_RELAUNCH);
            if (resume("state").isFile()) {
                // Gives the old game process up to 4 s to exit before the game is started again.
                relaunchWhenGameGone(System.currentTimeMillis() + 4000);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) look.hideSystemBars();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // look sees each key first. When it consumes one, onKeyDown and the shoulder-button
        // switching never receive it.
        return look.onKey(e) || super.dispatchKeyEvent(e);
    }

    /**
     * Each game has its own prefs file, named by cfg.prefsName. prefsXmlFile points at the same
     * file on disk.
     */
    private SharedPreferences prefs() { return getSharedPreferences(cfg.prefsName, MODE_PRIVATE); }

    private void refresh() {
        // Picks one of three screens: ROM setup, building the module (shell games only), or the
        // full menu. The first two return early.
        LinearLayout col = look.begin(cfg.title, cfg.subtitle,
                cfg.backgroundFactory != null ? cfg.backgroundFactory.create(this) : null);

        // Game switcher (suite only): one row of tabs above the action.
        if (registry.isSuite()) {
            LinearLayout switcher = look.row(col);
            for (GameConfig g : registry.games()) {
                File gf = GameRegistry.filesDir(this, g);
                boolean hasRom = new File(gf, g.romRelPath).isFile();
                boolean hasModule = !g.shell || new File(gf, "game/" + g.moduleLibName).isFile();
                // Badge cases: a ROM plus a module, or a non-shell game with a ROM, gives "Ready".
                // A shell game with a ROM but no module gives "Build". No ROM gives no badge.
                String badge = hasRom && hasModule ? " · Ready"
                        : hasRom ? " · Build" : "";
                // The lambda captures its own game, so each tab selects the game it was drawn for.
                look.tab(switcher, g.shortTitle + badge, g == cfg, () -> selectGame(g));
            }
        }

        // Setup: no ROM yet.
        if (!rom().isFile()) {
            col.addView(look.text("First-time setup", 16, 0xFFFFFFFF, true));
            TextView help = look.text(cfg.romHelpText(), 12.5f, 0xFFDDDDDD, false);
            help.setPadding(0, look.dp(4), 0, look.dp(10));
            col.addView(help);
            // Focused so that a controller or D-pad can act on it at once.
            look.button(col, "Choose game ROM (.nds)…", null, () -> pick(PICK_ROM)).requestFocus();
            // Suite-only: Move from standalone app (sibling provider)
            if (registry.isSuite() && !SuiteImporter.isImported(gameFiles())) {
                look.button(col, "Move from standalone app",
                        "Copy saves & settings from existing " + cfg.shortTitle + " app",
                        this::moveFromStandalone);
            }
            return;
        }

        // Shell flavors build the game from the ROM on this phone, once.
        if (cfg.shell && !module().isFile()) {
            col.addView(look.text("One more step: build the game", 20, 0xFFFFFFFF, true));
            TextView why = look.text(MODULE_HELP, 15, 0xFFDDDDDD, false);
            why.setPadding(0, look.dp(8), 0, look.dp(20));
            col.addView(why);
            look.button(col, "Build the game", null, () -> buildGame(false)).requestFocus();
            look.button(col, "Use a game module built on a PC…",
                    cfg.moduleLibName,
                    () -> pick(PICK_MODULE));
            return;
        }

        // The module was built for another app version: rebuild it
        if (moduleStale() && !building) {
            col.post(() -> buildGame(true));
        }

        // The button that takes focus at the end: Continue when a resume state exists, otherwise
        // Start game.
        View requested;
        if (resume("state").isFile()) {
            requested = look.button(col, "Continue", "Where you last quit · " + resumeTime(),
                    () -> launchGame(new Intent(this, cfg.gameActivityClass).putExtra("continue", true)));
            look.button(col, "Start game", "From the title screen (in-game saves)",
                    () -> launchGame(new Intent(this, cfg.gameActivityClass)));
        } else {
            requested = look.button(col, "Start game", "From the title screen",
                    () -> launchGame(new Intent(this, cfg.gameActivityClass)));
        }
        // Counts save states made with a ROM other than the current one. For example, 1 gives "1
        // state" and 3 gives "3 states". The button is hidden at 0.
        int foreignStates = Migrate.foreign(gameFiles(), rom()).size();
        if (foreignStates > 0) {
            look.button(col, "Migrate save states",
                    foreignStates + (foreignStates == 1 ? " state" : " states")
                            + " made with another ROM: open one with it, then save in the game",
                    this::migrate);
        }
        // update strip (appears on the next refresh after a check found one)
        String update = UpdateCheck.available(cfg, prefs());
        if (update != null) {
            look.button(col, "Update to " + update,
                    "A new version is out: download it from GitHub (saves stay)",
                    () -> UpdateCheck.install(this, cfg, prefs()));
        }

        LinearLayout io = look.row(col);
        look.small(io, "Save file", this::saveFile);
        look.small(io, "Trophies", this::showAchievements);
        look.small(io, "Settings", this::showSettings);
        look.small(io, "Game ROM", this::gameRom);

        LinearLayout sup = look.row(col);
        look.small(sup, "Report a bug", () -> BugReport.share(this, cfg));
        // Suite: move saves from a standalone app, uninstall; standalone: move to the suite
        if (registry.isSuite()) {
            if (!SuiteImporter.isImported(gameFiles())) {
                look.small(sup, "Move saves", this::moveFromStandalone);
            }
            look.small(sup, "Uninstall", this::uninstallGame);
        } else {
            look.small(sup, "Move to suite", this::exportSuiteBundle);
        }

        look.note(col, LauncherLook.summary(prefs(), cfg.gpuDefault)
                + "  ·  Save states: in the game's ≡ menu");
        // Focus is requested after all rows are added, so the main action holds it.
        requested.requestFocus();
    }

    private void showAchievements() {
        // Without a handler, the Trophies button does nothing.
        if (cfg.achievementsHandler != null) {
            File achFile = new File(gameFiles(), "saves/achievements.txt");
            cfg.achievementsHandler.show(this, achFile, false, this::refresh);
        }
    }

    private void showSettings() { look.settings(prefs(), cfg.gpuDefault, this::refresh); }

    private void saveFile() {
        // Locale.US keeps the date digits and format the same on all devices.
        String info = save().isFile()
                ? "Last saved: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date(save().lastModified()))
                : "No save yet (the game makes one when you save in it).";
        look.dialog().setTitle("Save file")
                .setMessage(info + "\n\nImport a save from melonDS (.sav): the save "
                        + "already here is kept as a dated backup. Export copies the save out.")
                .setPositiveButton("Import…", (d, w) -> pick(PICK_SAVE))
                .setNeutralButton("Export…", (d, w) -> {
                    // Creates a new document using cfg.exportSaveName as the suggested name. The
                    // chosen target comes back as EXPORT_SAVE and is written by exportSave.
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/octet-stream");
                    i.putExtra(Intent.EXTRA_TITLE, cfg.exportSaveName);
                    startActivityForResult(i, EXPORT_SAVE);
                })
                .setNegativeButton("Back", null).show();
    }

    private void gameRom() {
        // Sizes are shifted right by 20 bits, giving whole MiB rounded down. For example, 67108864
        // bytes shows as 64, and anything under 1 MiB shows 0.
        AlertDialog.Builder b = look.dialog().setTitle("Game ROM")
                .setMessage("Ready: " + rom().getName() + " (" + (rom().length() >> 20) + " MB)"
                        + "\n\nChoose the ROM again to replace it. Saves and save states stay."
                        + (cfg.shell
                           ? "\n\nGame module: " + (module().isFile()
                             ? (module().length() >> 20) + " MB, "
                               + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                                   .format(new Date(module().lastModified()))
                             : "none") + "." + optimisedText() : ""))
                .setPositiveButton("Choose ROM…", (d, w) -> pick(PICK_ROM))
                .setNegativeButton("Back", null);
        // Only shell games have a module to rebuild.
        if (cfg.shell) b.setNeutralButton("Rebuild game", (d, w) -> buildGame(false));
        b.show();
    }

    /** What the game module was built with; blank when the optimizer is not available. */
    private String optimisedText() {
        if (!GameOptimizer.available(this)) return "";
        // Order of checks: no optimizer gives blank text, a running build for this game gives its
        // progress, a stamp gives its first line, and a module without a stamp is taken to be the
        // quick build.
        if (OptimizeService.running()
                && (!registry.isSuite()
                    || cfg.gameId.equals(OptimizeService.activeGameId)))
            return "\n\nBuilding: " + OptimizeService.progress() + "%";
        File stamp = new File(gameFiles(), "game/optimised.txt");
        if (stamp.isFile()) try (BufferedReader r = new BufferedReader(new FileReader(stamp))) {
            return "\n\nBuilt with " + r.readLine();
        } catch (IOException ignored) { }
        return module().isFile() ? "\n\nBuilt with the quick compiler (TinyCC)." : "";
    }

    private String resumeTime() {
        // Prefers the first line of resume.txt. If that is missing or empty, it falls back to the
        // state file's modification time as MM-dd HH:mm.
        try (BufferedReader r = new BufferedReader(new FileReader(resume("txt")))) {
            String line = r.readLine();
            if (line != null && !line.isEmpty()) return line.trim();
        } catch (IOException ignored) { }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(resume("state").lastModified()));
    }

    private void pick(int request) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts any type, because each import checks the content itself: a ROM by hash, a module
        // by ELF header, a save by size.
        i.setType("*/*");
        startActivityForResult(i, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without a URI are dropped without a message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();

        // the launcher background picked in the settings
        if (request == LauncherLook.REQUEST_BACKGROUND) {
            // Request code 41 is handled right here on the UI thread and never reaches the worker
            // thread below.
            String error = look.importBackground(uri);
            refresh();
            if (error != null) look.dialog().setMessage(error)
                    .setPositiveButton("OK", null).show();
            return;
        }

        // Each remaining request copies files on this thread and turns into a message string. Any
        // IOException becomes a "did not work" message.
        copying = true;
        new Thread(() -> {
            String message;
            try {
                if (request == PICK_OLD_ROM) message = importOldRom(uri);
                else if (request == PICK_ROM) message = importRom(uri);
                else if (request == PICK_MODULE) message = importModule(uri);
                else if (request == PICK_SAVE) message = importSave(uri);
                else if (request == EXPORT_SUITE_BUNDLE) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        if (out == null) throw new IOException("cannot write bundle");
                        int n = SuiteImporter.exportBundle(gameFiles(), prefsXmlFile(), out);
                        message = "Exported " + n + " files for Phantom Tracks (ROM excluded).";
                    }
                } else if (request == IMPORT_SUITE_BUNDLE) {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new IOException("cannot open bundle");
                        SuiteImporter.ImportResult res = SuiteImporter.importBundle(
                                in, gameFiles(), prefsXmlFile());
                        message = res.message;
                    }
                } else message = exportSave(uri);
            } catch (IOException e) {
                message = "That did not work: " + e.getMessage();
            }
            // For an old ROM, a null message means it was stored. migrateSlot then finds it
            // through Migrate.romFor and goes on to build. migrating is copied into a local before
            // posting.
            if (request == PICK_OLD_ROM && message == null) {
                Migrate.Foreign f = migrating;
                runOnUiThread(() -> { copying = false; migrateSlot(f); });     // chain into the build
                return;
            }
            String m = message;
            // Matches importRom's success text by its prefix, so changing that text would stop the
            // automatic build after a ROM is chosen.
            boolean build = cfg.shell && request == PICK_ROM && m.startsWith("Game ROM ready");
            runOnUiThread(() -> {
                copying = false;
                refresh();
                if (build) buildGame(false);              // ROM first, then the game
                else new AlertDialog.Builder(this).setMessage(m)
                        .setPositiveButton("OK", null).show();
            });
        }).start();
    }

    /**
     * UI-thread flag shared by buildGame and buildMigration. It is set when a build starts and
     * cleared by finishBuild or by the migration's completion callback. It also gates game
     * switching, the stale rebuild, the re-attach in onResume and the cleanup of leftover
     * migration builds.
     */
    private boolean building;

    private void buildGame(boolean afterUpdate) {
        if (building) return;
        building = true;
        // Chooses the path: the background optimizer service when it is available, otherwise the
        // quick build on a thread here.
        boolean optimised = GameOptimizer.available(this);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, with half of that used as the top padding.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        box.setPadding(pad, pad / 2, pad, 0);
        TextView text = new TextView(this);
        text.setText("Recompiling your ROM…");
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView note = new TextView(this);
        note.setText(optimised
                ? "Built once on this phone with clang, for the best speed: "
                        + "several minutes on most phones. You can leave the app: "
                        + "the notification shows the progress."
                : "");
        note.setAlpha(0.7f);
        box.addView(text);
        box.addView(bar);
        box.addView(note);

        // Not cancelable, so only finishBuild closes it. The monitor stops once it is no longer
        // showing.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(afterUpdate ? "App updated: building the game again"
                                      : "Building the game")
                .setView(box).setCancelable(false).show();

        long start = System.currentTimeMillis();
        // Attaching means the service is already running, usually after onResume, and its finished
        // library must not be deleted. The quick path never attaches, so it always clears the old
        // module first.
        boolean attach = optimised && OptimizeService.running();
        if (!attach) {   // a re-attach must keep the finished library in place
            module().delete();
            new File(gameFiles(), "game/optimised.txt").delete();
        }
        if (optimised && !attach) {
            // On API 33 and later the notification permission is requested, but the service is
            // started without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestPermissions(new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS}, 3);
            OptimizeService.start(this, cfg);
        }
        Runnable monitor = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;     // dismissed: the launcher moved on
                // On the optimizer path, the end of the service is the end of the build. An empty
                // result counts as success.
                if (optimised && !OptimizeService.running()) {
                    // the build settled: show its outcome
                    finishBuild(dialog, OptimizeService.result != null && !OptimizeService.result.isEmpty()
                            ? OptimizeService.result : null, OptimizeService.millis);
                    return;
                }
                int p = optimised ? OptimizeService.progress()
                                  : GameBuilder.progressSafe();
                // Elapsed time shown as m:ss. For example, 125 s becomes "2:05".
                long secs = (System.currentTimeMillis() - start) / 1000;
                // On the quick path, the stage label switches from recompiling to compiling at
                // 20%.
                text.setText((optimised ? OptimizeService.stage
                        : p < 20 ? "Recompiling your ROM…" : "Compiling the game…")
                        + " " + p + "%   (" + secs / 60 + ":"
                        + String.format(Locale.US, "%02d", secs % 60) + ")");
                bar.setProgress(p);
                getWindow().getDecorView().postDelayed(this, 300);
            }
        };
        monitor.run();

        // The optimised path is OptimizeService's; only the quick TinyCC
        // build runs here.
        if (optimised) return;
        new Thread(() -> {
            // GameBuilder.run returns null on success or error text otherwise. The stamp is
            // written only after success, so a failed build leaves no stamp.
            String error = GameBuilder.run(this, cfg, rom(), module(), true);
            if (error == null) GameBuilder.stamp(this, cfg);
            long ms = System.currentTimeMillis() - start;
            BugReport.buildLog(this, cfg, "TinyCC build "
                    + (error == null ? "done" : "failed: " + error) + " in " + ms + " ms");
            // finishBuild runs on the UI thread because it clears building and redraws the menu.
            runOnUiThread(() -> finishBuild(dialog, error, ms));
        }).start();
    }

    // -------- suite migration helpers --------

    private File prefsXmlFile() {
        // The XML file that backs prefs() in the app's shared_prefs directory, passed to the
        // bundle import and export.
        return new File(getApplicationInfo().dataDir + "/shared_prefs",
                cfg.prefsName + ".xml");
    }

    private void exportSuiteBundle() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/zip");
        // The suggested name is a fixed suite-wide name when gameId is empty, otherwise
        // "<gameId>-saves.zip".
        i.putExtra(Intent.EXTRA_TITLE, cfg.gameId.isEmpty()
                ? "phantom-tracks-saves.zip" : cfg.gameId + "-saves.zip");
        startActivityForResult(i, EXPORT_SUITE_BUNDLE);
    }

    private void moveFromStandalone() {
        // Null when none of cfg.legacyPackages offers a provider that can be found.
        String authority = SuiteImporter.findLegacyAuthority(this, cfg.legacyPackages);
        if (authority != null) {
            // Sibling app present: direct read via its exported provider
            new Thread(() -> {
                // Runs on a worker thread. The outcome is either success, a signing-key mismatch
                // that leads to the bundle route, or another failure shown as it is.
                SuiteImporter.ImportResult res = SuiteImporter.importFromProvider(
                        this, authority, gameFiles(), prefsXmlFile());
                runOnUiThread(() -> {
                    refresh();
                    if (res.ok) {
                        look.dialog()
                                .setTitle("Migration complete")
                                .setMessage(res.message)
                                .setPositiveButton("OK", null)
                                .show();
                    } else if (res.keyMismatch) {
                        promptImportBundle("Your standalone " + cfg.shortTitle + " app uses a different signing key. "
                                + "In the standalone app, tap \"Move to suite\" to save a .zip bundle, "
                                + "then import it here.");
                    } else {
                        look.dialog()
                                .setTitle("Migration")
                                .setMessage(res.message)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }).start();
        } else {
            // No sibling detected: offer .zip bundle import
            promptImportBundle("No standalone " + cfg.shortTitle
                    + " app was detected on this device. If you exported a save bundle (.zip) from it,"
                    + " you can import it here.");
        }
    }

    private void promptImportBundle(String message) {
        look.dialog()
                .setTitle("Move from standalone app")
                .setMessage(message)
                .setPositiveButton("Import .zip bundle…", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(i, IMPORT_SUITE_BUNDLE);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void uninstallGame() {
        CheckBox deleteSaves = new CheckBox(this);
        deleteSaves.setText("Also delete saves and save states");
        // Unchecked by default, so uninstalling keeps saves and save states.
        deleteSaves.setChecked(false);
        int pad = look.dp(16);
        deleteSaves.setPadding(pad, pad / 2, pad, 0);

        look.dialog()
                .setTitle("Uninstall " + cfg.shortTitle)
                .setMessage("Removes the ROM and built game module for " + cfg.shortTitle
                        + ". Saves and save states are kept unless checked below.")
                .setView(deleteSaves)
                .setPositiveButton("Uninstall", (d, w) -> {
                    File gf = gameFiles();
                    // Removes the rom, game, opt and migrate trees, so refresh falls back to the
                    // ROM setup screen.
                    GameBuilder.deleteTree(new File(gf, "rom"));
                    GameBuilder.deleteTree(new File(gf, "game"));
                    GameBuilder.deleteTree(new File(gf, "opt"));
                    GameBuilder.deleteTree(new File(gf, "migrate"));
                    if (deleteSaves.isChecked()) {
                        GameBuilder.deleteTree(new File(gf, "saves"));
                        GameBuilder.deleteTree(new File(gf, "states"));
                    }
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // -------- cross-version save-state migration --------

    private Migrate.Foreign migrating;        // set while picking a ROM
    /**
     * Set when a migration build succeeds and cleared when its "Open slot" dialog is dismissed.
     */
    private boolean migrationReady;           // a migration build is ready for its slot

    private void migrate() {
        List<Migrate.Foreign> states = Migrate.foreign(gameFiles(), rom());
        // Recomputed here, because the list may have changed since the button was drawn.
        if (states.isEmpty()) return;
        String[] slots = new String[states.size()];
        for (int i = 0; i < slots.length; i++)
            slots[i] = "Slot " + states.get(i).slot + " (" + states.get(i).when + ")";
        look.dialog().setTitle("Migrate a save state")
                .setItems(slots, (d, which) -> migrateSlot(states.get(which)))
                .setNegativeButton("Back", null).show();
    }

    private void migrateSlot(Migrate.Foreign f) {
        // A ROM kept from earlier, either by importRom or by a past pick here, lets the build
        // start at once without asking.
        File old = Migrate.romFor(gameFiles(), f.id, rom());
        if (old != null) { buildMigration(f, old); return; }
        migrating = f;
        look.dialog().setTitle("Slot " + f.slot)
                .setMessage("Select the ROM slot " + f.slot
                        + " was made with (for example " + cfg.migrateRomExample
                        + "). A copy is kept for next time.")
                .setPositiveButton("Select ROM…", (d, w) -> pick(PICK_OLD_ROM))
                .setNegativeButton("Back", null).show();
    }

    private String importOldRom(Uri uri) throws IOException {
        Migrate.Foreign f = migrating;
        // migrating is unset here if no state was chosen in this activity before the picker
        // returned.
        if (f == null) return "Pick the save state again.";
        File dir = Migrate.previousDir(gameFiles());
        File tmp = new File(dir, "picked.tmp");
        dir.mkdirs();
        // The ROM is copied first and checked afterwards, so a wrong pick costs a full copy before
        // it is deleted.
        String sha = copy(uri, tmp);
        if (Migrate.romId(tmp) != f.id) {
            tmp.delete();
            return "That is not the ROM slot " + f.slot + " was made with.";
        }
        // Stored under its SHA-1 hex name, so Migrate.romFor can find it next time.
        if (!tmp.renameTo(new File(dir, sha + ".nds")))
            throw new IOException("cannot keep that ROM");
        // Null tells onActivityResult to continue into migrateSlot instead of showing a message.
        return null;
    }

    private void buildMigration(Migrate.Foreign f, File old) {
        // Refuses to build when the old ROM's game code differs from the current ROM's.
        if (!Migrate.gameCode(old).equals(Migrate.gameCode(rom())))
            { look.dialog().setMessage("Slot " + f.slot + " is from another region ("
                            + Migrate.gameCode(old) + ", your ROM is "
                            + Migrate.gameCode(rom()) + "): its save would not be yours.")
                    .setPositiveButton("OK", null).show(); return; }
        // Checked after the region dialog, so a mismatch is reported even while another build
        // runs.
        if (building) return;
        building = true;

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        TextView text = new TextView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = look.dp(20);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(text);
        box.addView(bar);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Building that ROM for slot " + f.slot).setView(box)
                .setCancelable(false).show();
        long start = System.currentTimeMillis();
        Runnable monitor = new Runnable() {
            @Override public void run() {
                if (!dialog.isShowing()) return;
                // Migration always uses the quick builder, so GameBuilder's progress is what the
                // dialog shows.
                int p = GameBuilder.progressSafe();
                long secs = (System.currentTimeMillis() - start) / 1000;
                text.setText((p < 20 ? "Recompiling…" : "Compiling (the quick build)…")
                        + " " + p + "%   (" + secs / 60 + ":"
                        + String.format(Locale.US, "%02d", secs % 60) + ")");
                bar.setProgress(p);
                getWindow().getDecorView().postDelayed(this, 300);
            }
        };
        monitor.run();

        new Thread(() -> {
            File module = Migrate.module(gameFiles(), cfg);
            // The migration module's directory is wiped and recreated before each build, so only
            // the latest migration build is on disk.
            GameBuilder.deleteTree(module.getParentFile());
            module.getParentFile().mkdirs();
            String error = GameBuilder.run(this, cfg, old, module, true);
            runOnUiThread(() -> {
                // Cleared on the UI thread before any outcome is shown, so a failed build can be
                // retried.
                building = false;
                dialog.dismiss();
                if (error != null) {
                    look.dialog().setMessage(error).setPositiveButton("OK", null).show();
                    return;
                }
                // set the resume state aside so the launch does not load it
                // into the old-ROM build
                String aside = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                // Resume files get a .bak-yyyyMMdd-HHmmss suffix. The launched old-ROM build then
                // finds no resume state.
                for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
                    File rr = resume(ext);
                    if (rr.isFile()) rr.renameTo(new File(rr.getPath() + ".bak-" + aside));
                }
                // Set before the dialog is shown, so onResume does not delete the build while the
                // dialog is open.
                migrationReady = true;
                look.dialog().setTitle("Slot " + f.slot)
                        .setOnDismissListener(d -> migrationReady = false)
                        .setMessage("The game now opens at slot " + f.slot + " with that ROM "
                                + "(a quick build: it may run slower). Save in the game "
                                + "(Menu, Save), then quit. Your save file then has that "
                                + "progress, for your current ROM: load it with Start game.")
                        .setPositiveButton("Open slot " + f.slot, (d, w) ->
                                launchGame(new Intent(this, cfg.gameActivityClass)
                                        .putExtra("migrate_slot", f.slot)
                                        .putExtra("migrate_rom", old.getAbsolutePath())))
                        .setNegativeButton("Back", null).show();
                refresh();
            });
        }).start();
    }

    private void finishBuild(AlertDialog dialog, String error, long ms) {
        // Cleared first, so the refresh just below shows the normal menu instead of blocking on a
        // build.
        building = false;
        dialog.dismiss();
        refresh();
        // Example: error null with ms = 183400 shows "built in 183 s". An error that does not
        // start with "Built" adds a "Report a bug" button. A null label leaves the neutral button
        // out.
        new AlertDialog.Builder(this)
                .setMessage(error == null
                        ? "The game is ready (built in " + ms / 1000 + " s). Press Start game."
                        : error.startsWith("Built")
                            ? error + "\n\nThe game is ready. Press Start game."
                            : error)
                .setPositiveButton("OK", null)
                .setNeutralButton(error != null && !error.startsWith("Built")
                        ? "Report a bug" : null,
                        (d, w) -> BugReport.share(this, cfg))
                .show();
    }

    private String importModule(Uri uri) throws IOException {
        File dest = module();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        copy(uri, tmp);
        byte[] h = new byte[20];
        try (InputStream in = new FileInputStream(tmp)) {
            // A file shorter than 20 bytes has its first byte zeroed, so the header check below
            // fails.
            if (in.read(h) != h.length) h[0] = 0;
        }
        // ELF64, little-endian, ET_DYN, machine EM_AARCH64: the only library
        // this launcher can load, whatever it is named.
        boolean elf64Arm = h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F'
                && h[4] == 2 && h[5] == 1
                && h[16] == 3
                && (h[18] & 0xff | (h[19] & 0xff) << 8) == 183;
        if (elf64Arm) {
            // The old module is deleted before the rename. The app stamp is then written so
            // moduleStale treats the imported module as current.
            if (dest.exists() && !dest.delete()) throw new IOException("cannot replace the game module");
            if (!tmp.renameTo(dest)) throw new IOException("cannot store the game module");
            GameBuilder.stamp(this, cfg);
            return "Game module ready (" + (dest.length() >> 20) + " MB). Press Start game.";
        }
        tmp.delete();
        return "That file is not a game module: choose the " + cfg.moduleLibName
                + " the PC build made for Android (arm64).";
    }

    private String importRom(Uri uri) throws IOException {
        File dest = rom();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        // copy returns the SHA-1 of the picked file, and cfg decides from that hash whether the
        // ROM is supported.
        String sha = copy(uri, tmp);
        if (cfg.isSupportedRom(sha)) {
            // Keep the previous ROM so its save states can be migrated later.
            if (dest.isFile()) Migrate.keepPrevious(gameFiles(), dest, sha);
            if (dest.exists() && !dest.delete()) throw new IOException("cannot replace the ROM");
            if (!tmp.renameTo(dest)) throw new IOException("cannot store the ROM");
            // onActivityResult matches the start of this text to start the build for shell games.
            return "Game ROM ready. Press Play.";
        }
        tmp.delete();
        return cfg.unsupportedRomMessage(sha);
    }

    private String importSave(Uri uri) throws IOException {
        File dest = save();
        File tmp = new File(dest.getPath() + ".tmp");
        dest.getParentFile().mkdirs();
        copy(uri, tmp);
        // The size must match cfg.saveSize exactly. Otherwise the temp file is deleted and both
        // sizes are reported.
        if (tmp.length() != cfg.saveSize) {
            long n = tmp.length();
            tmp.delete();
            return "That save is " + n + " bytes; a " + cfg.shortTitle + " save is "
                    + cfg.saveSize + " bytes (melonDS's .sav).";
        }
        if (dest.isFile()) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            // The old save is renamed with a .bak-yyyyMMdd-HHmmss suffix before the new one moves
            // in. If that rename fails, the import stops with the old save still in place.
            if (!dest.renameTo(new File(dest.getPath() + ".bak-" + stamp)))
                throw new IOException("cannot back up the old save");
        }
        if (!tmp.renameTo(dest)) throw new IOException("cannot store the save");
        // the resume state belongs to the old save: set it aside as well
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        for (String ext : new String[]{"state", "png", "txt", "hdtext"}) {
            File r = resume(ext);
            // The results of these renames are not checked.
            if (r.isFile()) r.renameTo(new File(r.getPath() + ".bak-" + stamp));
        }
        return "Save imported (the previous one, if any, is kept as a backup).";
    }

    private String exportSave(Uri uri) throws IOException {
        if (!save().isFile()) return "There is no save yet.";
        try (InputStream in = new FileInputStream(save());
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) throw new IOException("cannot write there");
            // Copies in 64 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return "Save exported.";
    }

    /**
     * Streams the URI into the file while feeding the same bytes to SHA-1, then returns the digest
     * as 40 lowercase hex characters.
     */
    private String copy(Uri uri, File to) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(to)) {
            if (in == null) throw new IOException("cannot open the file");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sha.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            // %02x on a Byte prints it as unsigned, so the byte -1 becomes "ff" and 10 becomes
            // "0a".
            for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

}
