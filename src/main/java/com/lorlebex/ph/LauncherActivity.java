/*
 * Drives the launcher screen through three states chosen only by which files exist in app storage:
 * no ROM, a ROM but no game module, or both. refresh() rebuilds the whole view from those files,
 * so every import, build and dialog callback ends by calling it. Picked documents come back
 * through onActivityResult, which copies and hashes them on a worker thread and posts the outcome
 * to the UI thread. A successful ROM import chains straight into buildGame. buildGame shows a
 * progress dialog fed by either the clang background service or a TinyCC worker thread, and
 * finishBuild clears the building flag that keeps two builds from overlapping.
 */
package com.lorlebex.ph;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.UpdateCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * First-run ROM import, game build and resume actions. The ROM is validated
 * by SHA-1 against the known supported dumps.
 */
public final class LauncherActivity extends Activity {
  /**
   * Request codes for startActivityForResult. onActivityResult dispatches on them, and any code
   * other than PICK_ROM, PICK_MODULE, PICK_SAVE and LauncherLook.REQUEST_BACKGROUND is handled as
   * a save export.
   */
  private static final int PICK_ROM = 1;
  private static final int PICK_SAVE = 2;
  private static final int EXPORT_SAVE = 3;
  private static final int PICK_MODULE = 4;
  /**
   * Boolean intent extra read in onResume. When it is set and a resume state exists, the launcher
   * waits for the game process to exit and then continues the game.
   */
  static final String EXTRA_RELAUNCH = "relaunch";
  private static final String TITLE = "The Legend of Zelda\nPhantom Hourglass";

  private static final String SUBTITLE = "Nintendo DS · native Android port";
  private static final String ROM_HELP =
      "Choose your own dump of Phantom Hourglass (USA or Europe, clean or patched). " +
      "The game is then built from it on this phone. It is copied into the app's storage; " +
      "nothing from the game is downloaded. A save from melonDS (.sav) can be imported " +
      "afterwards under Save file.";
  private static final String MODULE_HELP =
      "The game is built on this phone from your ROM: nothing from the game is " +
      "downloaded. It takes a few minutes, once.";
  private static final String SAVE_NAME = "PhantomHourglass.sav";
  /**
   * Required byte length of an imported save, 512 × 1024. importSave rejects any other size.
   */
  private static final int SAVE_SIZE = 524288;

  // Supported dumps (SHA-1).
  private static final String[] KNOWN = {
      "4c8f52dd719918bbcd46e73a8bae8628139c1b85",
      "7e0d26d143992f1eee182b24f1abb9e7f038eacf",
      "8915d99da2dd99bd2c05bc7a79fd2660a5e8ce5e",
      "02be55db55cf254bd064d2b3eb368b92a5b4156d",
      "8e3bbda6056c47f06fecf1a06d9f144a19283d88"
  };
  private static final boolean GPU_DEFAULT = true;

  /**
   * Fixed storage paths under getFilesDir(). The ROM, the module and the save are each put in
   * place by renaming a sibling .tmp file.
   */
  private File rom() { return new File(getFilesDir(), "rom/azee.nds"); }
  private File module() { return new File(getFilesDir(), "game/libph_game.so"); }
  private File moduleStamp() { return new File(getFilesDir(), "game/built-for.txt"); }
  private String appStamp() { return GameBuilder.appStamp(this); }
  private void stampModule() {
    // Writes the current app stamp so moduleStale() treats this module as current. A write failure
    // is ignored.
    try (OutputStream o = new FileOutputStream(moduleStamp())) {
      o.write(appStamp().getBytes("UTF-8"));
    } catch (IOException ignored) {}
  }
  /** True when the module on disk was built for another app version. */
  private boolean moduleStale() {
    // A missing module or a missing stamp counts as not stale, so an unstamped module is never
    // rebuilt automatically. An empty stamp file, or a first line that differs from appStamp()
    // after trimming, counts as stale.
    if (!module().isFile() || !moduleStamp().isFile()) return false;
    try (BufferedReader r =
             new BufferedReader(new FileReader(moduleStamp()))) {
      String s = r.readLine();
      return s == null || !s.trim().equals(appStamp());
    } catch (IOException e) { return false; }
  }
  private File save() { return new File(getFilesDir(), "saves/azee.sav"); }
  private File resume(String ext) { return new File(getFilesDir(), "states/resume." + ext); }

  /**
   * Builds every view and dialog. It is created in onCreate before the first refresh, so all later
   * callbacks may use it.
   */
  private LauncherLook look;
  /**
   * True from the start of buildGame until finishBuild. It blocks a second dialog and build,
   * including the automatic rebuild that refresh posts.
   */
  private boolean building;

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // onResume runs after this, and setIntent makes it read the new intent's benchmark and
    // relaunch extras instead of the old ones.
    setIntent(intent);
  }

  /** Waits (polling, up to [until]) for the separate game process to exit,
   *  then continues the game. */
  private void relaunchWhenGameGone(long until) {
    boolean gameIsRunning = false;
    // Each call scans the running processes for this package's ":game" process.
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
    if (procs != null) {
      for (ActivityManager.RunningAppProcessInfo p : procs)
        if (p.processName.equals(getPackageName() + ":game")) gameIsRunning = true;
    }
    // While the game process is present and the deadline has not passed, this method reposts
    // itself 100 ms later. With the 4000 ms deadline set in onResume, that is at most about 40
    // polls.
    if (gameIsRunning && System.currentTimeMillis() < until) {
      getWindow().getDecorView().postDelayed(() -> relaunchWhenGameGone(until), 100);
      return;
    }
    // Reached either when the process has gone or when the deadline passes, so a game process that
    // is still running does not block the launch.
    startActivity(new Intent(this, GameActivity.class).putExtra("continue", true));
  }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    look = new LauncherLook(this);
    setContentView(look.root);
    refresh();
  }
  @Override protected void onResume() {
    super.onResume();
    look.hideSystemBars();
    // Refreshes again because imports or builds may have changed files while the activity was
    // away. The update check gets refresh as its callback, so an update button can appear later.
    refresh();
    UpdateCheck.maybeCheck(this, GameConfig.of(this), prefs(), this::refresh);
    // If a background build is already running, attach to its progress instead
    // of starting a second build on top.
    if (!building && OptimizeService.running()) buildGame(false);
    // Headless benchmark entry: bench_frames N, optional bench_continue and bench_paced.
    // The run is unpaced unless bench_paced is set.
    if (getIntent() != null && getIntent().getIntExtra("bench_frames", 0) > 0) {
      int n = getIntent().getIntExtra("bench_frames", 0);
      boolean cont = getIntent().getBooleanExtra("bench_continue", false);
      // Only bench_frames is removed, and it is the extra that gates this block, so returning to
      // the launcher does not run the benchmark again.
      getIntent().removeExtra("bench_frames");
      boolean paced = getIntent().getBooleanExtra("bench_paced", false);
      startActivity(new Intent(this, GameActivity.class)
          .putExtra("unpaced", !paced)
          .putExtra("exit_after", n)
          .putExtra("continue", cont));
    }
    // Relaunch request: wait for the game process to exit before continuing it.
    if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_RELAUNCH, false)) {
      // Removed before the file check, so the request is used up even when no resume state exists.
      // In that case nothing is launched.
      getIntent().removeExtra(EXTRA_RELAUNCH);
      if (resume("state").isFile())
        relaunchWhenGameGone(System.currentTimeMillis() + 4000);
    }
  }
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) look.hideSystemBars();
  }
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // LauncherLook sees each key first. The activity's default handling runs only when onKey
    // returns false.
    return look.onKey(event) || super.dispatchKeyEvent(event);
  }
  private SharedPreferences prefs() { return getSharedPreferences("ph_pad", MODE_PRIVATE); }
  private void refresh() {
    // The checks run in order, so a module with no ROM still shows first-time setup.
    LinearLayout c = look.begin(TITLE, SUBTITLE, getDrawable(R.drawable.launcher_background));
    if (!rom().isFile()) {
      c.addView(look.text("First-time setup", 20, 0xFFFFFFFF, true));
      TextView help = look.text(ROM_HELP, 15, 0xFFDDDDDD, false);
      help.setPadding(0, look.dp(8), 0, look.dp(20));
      c.addView(help);
      look.button(c, "Choose game ROM (.nds)…", null, () -> pick(PICK_ROM)).requestFocus();
    } else if (!module().isFile()) {
      c.addView(look.text("One more step: build the game", 20, 0xFFFFFFFF, true));
      TextView help = look.text(MODULE_HELP, 15, 0xFFDDDDDD, false);
      help.setPadding(0, look.dp(8), 0, look.dp(20));
      c.addView(help);
      look.button(c, "Build the game", null, () -> buildGame(false)).requestFocus();
      look.button(c, "Use a game module built on a PC…", "libph_game.so", () -> pick(PICK_MODULE));
    } else {
      // Module from another app version → rebuild (next frame, once this
      // refresh scene is up), not on the button.
      if (moduleStale() && !building) c.post(() -> buildGame(true));
      // Gets focus at the end of refresh: Continue when a resume state exists, Start game
      // otherwise.
      View primary;
      if (resume("state").isFile()) {
        primary = look.button(c, "Continue", "Where you last quit · " + resumeTime(),
            () -> startActivity(new Intent(this, GameActivity.class).putExtra("continue", true)));
        look.button(c, "Start game", "From the title screen (in-game saves)",
            () -> startActivity(new Intent(this, GameActivity.class)));
      } else {
        primary = look.button(c, "Start game", "From the title screen",
            () -> startActivity(new Intent(this, GameActivity.class)));
      }
      // available returns null when no update is known, and the update button appears only when it
      // does not.
      String update = UpdateCheck.available(GameConfig.of(this), prefs());
      if (update != null)
        look.button(c, "Update to " + update, "A new version is out: download it from GitHub (saves stay)",
            () -> UpdateCheck.install(this, GameConfig.of(this), prefs()));
      LinearLayout tools = look.row(c);
      look.small(tools, "Save file", this::saveFile);
      look.small(tools, "Trophies", this::showTrophies);
      look.small(tools, "Settings", this::showSettings);
      look.small(tools, "Game ROM", this::gameRom);
      look.note(c, LauncherLook.summary(prefs(), true) + "  ·  " +
          "Save states: in the game's ≡ menu");
      primary.requestFocus();
    }
  }

  private void showTrophies() {
    File achFile = new File(getFilesDir(), "saves/achievements.txt");
    PhAchievementsUi.showDialog(this, achFile, false, this::refresh);
  }

  private void showSettings() { look.settings(prefs(), true, this::refresh); }

  private void saveFile() {
    // Shows the save's modification time in the device's time zone, or a hint when there is no
    // save. Import goes through pick and importSave. Export asks the system for a new document
    // named SAVE_NAME, which exportSave then writes.
    String status = save().isFile()
        ? "Last saved: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        .format(new Date(save().lastModified()))
        : "No save yet (the game makes one when you save in it).";
    look.dialog().setTitle("Save file")
        .setMessage(status + "\n\nImport a save from melonDS (.sav): the save already here is kept as a dated backup. Export copies the save out.")
        .setPositiveButton("Import…", (d, w) -> pick(PICK_SAVE))
        .setNeutralButton("Export…", (d, w) -> {
          Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          i.addCategory(Intent.CATEGORY_OPENABLE);
          i.setType("application/octet-stream");
          i.putExtra(Intent.EXTRA_TITLE, SAVE_NAME);
          startActivityForResult(i, EXPORT_SAVE);
        })
        .setNegativeButton("Back", null)
        .show();
  }

  private void gameRom() {
    // Sizes are whole MiB from a 20-bit right shift. For example, 67,108,864 bytes prints as 64,
    // and any file under 1 MiB prints as 0.
    AlertDialog.Builder b = look.dialog().setTitle("Game ROM")
        .setMessage("Ready: " + rom().getName() + " (" + (rom().length() >> 20) +
            " MB)\n\nChoose the ROM again to replace it. Saves and save states stay.\n\n" +
            "Game module: " + (module().isFile()
              ? (module().length() >> 20) + " MB, " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(module().lastModified()))
              : "none") + "." + optimisedText())
        .setPositiveButton("Choose ROM…", (d, w) -> pick(PICK_ROM))
        .setNegativeButton("Back", null);
    // Through buildGame, this deletes the current module before building, unless it attaches to a
    // service build that is already running.
    b.setNeutralButton("Rebuild game", (d, w) -> buildGame(false));
    b.show();
  }

  /** What the installed game was built with, or the running build's progress. */
  private String optimisedText() {
    // Returns empty text whenever clang is unavailable, even if a module exists. Otherwise the
    // order is: live build progress, then the first line of optimised.txt, then the TinyCC text
    // when only the module exists.
    if (!GameOptimizer.available(this)) return "";
    if (OptimizeService.running())
      return "\n\nBuilding: " + OptimizeService.progress() + "%";
    File done = new File(getFilesDir(), "game/optimised.txt");
    if (done.isFile()) {
      try (BufferedReader r = new BufferedReader(new FileReader(done))) {
        return "\n\nBuilt with " + r.readLine();
      } catch (IOException ignored) {}
    }
    return module().isFile() ? "\n\nBuilt with the quick compiler (TinyCC)." : "";
  }

  private String resumeTime() {
    // Prefers the trimmed first line of resume.txt. If that file is missing, unreadable or starts
    // empty, it falls back to resume.state's modification time as month-day hour:minute.
    try (BufferedReader r = new BufferedReader(new FileReader(resume("txt")))) {
      String s = r.readLine();
      if (s != null && !s.isEmpty()) return s.trim();
    } catch (IOException ignored) {}
    return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(resume("state").lastModified()));
  }

  private void pick(int request) {
    // Accepts any document type. The request code decides what the file is taken to be, and checks
    // happen only after copying.
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");
    startActivityForResult(i, request);
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled picker, or a result with no URI, returns without any message.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Background image picked from the launcher's settings.
    if (request == LauncherLook.REQUEST_BACKGROUND) {
      // The background import runs synchronously on the UI thread, unlike the file imports below.
      String error = look.importBackground(uri);
      refresh();
      if (error != null) look.dialog().setMessage(error)
          .setPositiveButton("OK", null).show();
      return;
    }
    // Copying and hashing run off the UI thread. Every outcome, including the text of an
    // IOException, returns through runOnUiThread.
    new Thread(() -> {
      String message;
      try {
        message = request == PICK_ROM ? importRom(uri)
            : request == PICK_MODULE ? importModule(uri)
            : request == PICK_SAVE ? importSave(uri) : exportSave(uri);
      } catch (IOException e) { message = "That did not work: " + e.getMessage(); }
      String m = message;
      // A build follows only when importRom's success text starts with this prefix, so the two
      // strings must stay in step. All other outcomes, including a rejected ROM, are shown in a
      // dialog.
      boolean buildAfter = request == PICK_ROM && m.startsWith("Game ROM ready");
      runOnUiThread(() -> { refresh(); if (buildAfter) buildGame(false);
        else new AlertDialog.Builder(this).setMessage(m).setPositiveButton("OK", null).show(); });
    }).start();
  }

  /**
   * Turn the copied ROM into a native game module:
   *  1. if a build is already running in the background service, the dialog
   *     just mirrors its progress;
   *  2. else with clang in the background service when it is available;
   *  3. else with TinyCC on a worker thread.
   */
  private void buildGame(boolean afterUpdate) {
    if (building) return;
    building = true;
    // Picks the build path once: the clang service when available, TinyCC otherwise.
    boolean clang = GameOptimizer.available(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
        getResources().getDisplayMetrics());
    box.setPadding(pad, pad / 2, pad, 0);
    TextView info = new TextView(this);
    info.setText("Recompiling your ROM…");
    ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    TextView note = new TextView(this);
    note.setText(clang
        ? "Built once on this phone with clang, for the best speed: several minutes " +
          "on most phones. You can leave the app: the notification shows the progress."
        : "");
    note.setAlpha(0.7f);
    box.addView(info); box.addView(bar); box.addView(note);
    // The dialog cannot be cancelled, so it stays until finishBuild dismisses it. The poll loop
    // stops once it is no longer showing.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(afterUpdate ? "App updated: building the game again" : "Building the game")
        .setView(box).setCancelable(false).show();
    long t0 = System.currentTimeMillis();
    // Attaching happens only when clang is available and the service is already running. Then the
    // existing module and optimised.txt are kept and no new service is started.
    boolean attach = clang && OptimizeService.running();
    if (!attach) {
      // Deleting the module first means a failed build leaves refresh on the "build the game"
      // screen instead of offering an old module.
      module().delete();
      new File(getFilesDir(), "game/optimised.txt").delete();
    }
    if (clang && !attach) {
      // On API 33 and later, notification permission is requested before the service starts, since
      // the note tells the user the notification shows progress.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 3);
      OptimizeService.start(this);
    }
    // Poll loop: service progress for clang, GameBuilder's counter for TinyCC.
    new Runnable() {
      @Override public void run() {
        if (!dialog.isShowing()) return;
        // For clang, completion is detected by the service no longer running. Its result string is
        // passed on as the error, with null or empty meaning success.
        if (clang && !OptimizeService.running()) {
          // Service finished: an empty or missing result means success.
          finishBuild(dialog,
              OptimizeService.result == null || OptimizeService.result.isEmpty()
                  ? null : OptimizeService.result,
              OptimizeService.millis);
          return;
        }
        // For TinyCC, the label switches at 20%, from "Recompiling your ROM…" to "Compiling the
        // game…". Elapsed time prints as minutes and zero-padded seconds, so 125 s shows as 2:05.
        int p = clang ? OptimizeService.progress() : GameBuilder.progress();
        long s = (System.currentTimeMillis() - t0) / 1000;
        info.setText((clang ? OptimizeService.stage
            : (p < 20 ? "Recompiling your ROM…" : "Compiling the game…")) + " " + p +
            "%   (" + (s / 60) + ":" + String.format(Locale.US, "%02d", s % 60) + ")");
        bar.setProgress(p);
        getWindow().getDecorView().postDelayed(this, 300);
      }
    }.run();
    if (clang) return;  // background-service path: result arrives via the poll loop
    new Thread(() -> {
      // GameBuilder.run blocks this worker thread. The stamp is written only when it returns no
      // error, so a failed build is never marked current.
      String error = GameBuilder.run(this, rom(), module(), true);
      if (error == null) GameBuilder.stamp(this);
      long ms = System.currentTimeMillis() - t0;
      android.util.Log.i("PHOpt", "TinyCC build " + (error == null ? "done" : "failed") + " in " + ms + " ms");
      runOnUiThread(() -> finishBuild(dialog, error, ms));
    }).start();
  }

  private void finishBuild(AlertDialog dialog, String error, long ms) {
    // building is cleared before refresh, so refresh can schedule another build if the module
    // still looks stale. ms / 1000 truncates: 93,400 ms shows as 93 s.
    building = false;
    dialog.dismiss();
    refresh();
    new AlertDialog.Builder(this)
        .setMessage(error == null
            ? "The game is ready (built in " + (ms / 1000) + " s). Press Start game."
            // A message starting with "Built" still means the game is ready.
            : error.startsWith("Built")
                ? error + "\n\nThe game is ready. Press Start game."
                : error)
        .setPositiveButton("OK", null).show();
  }

  /** Install a game module built on a PC: validated, stamped as current. */
  private String importModule(Uri uri) throws IOException {
    // Copies into .tmp and checks the first 20 header bytes before touching the installed module,
    // so a rejected file leaves it intact. A short read zeroes the first byte, which makes the
    // check fail.
    File dest = module(), tmp = new File(dest.getPath() + ".tmp");
    dest.getParentFile().mkdirs();
    copy(uri, tmp);
    byte[] h = new byte[20];
    try (java.io.InputStream in = new java.io.FileInputStream(tmp)) {
      if (in.read(h) != h.length) h[0] = 0;
    }
    if (h[0] != 0x7F || h[1] != 'E' || h[2] != 'L' || h[3] != 'F'
        || h[4] != 2 || h[5] != 1 || h[16] != 3   // ELF64 LE shared object
        || (h[18] & 0xFF) != 183 || h[19] != 0) { // EM_AARCH64
      tmp.delete();
      return "That file is not a game module: choose the libph_game.so the PC build made for Android (arm64).";
    }
    // The old module is deleted before the rename, and the stamp is written only after the rename
    // succeeds.
    if (dest.exists() && !dest.delete())
      throw new IOException("cannot replace the game module");
    if (!tmp.renameTo(dest))
      throw new IOException("cannot store the game module");
    stampModule();  // mark as built for this app version: don't auto-rebuild it
    return "Game module ready (" + (dest.length() >> 20) + " MB). Press Start game.";
  }

  private String importRom(Uri uri) throws IOException {
    // The copy's SHA-1 must equal one of KNOWN. On a match, .tmp is renamed to the ROM path.
    // Otherwise it is deleted and the digest is shown to the user.
    File dest = rom(), tmp = new File(dest.getPath() + ".tmp");
    dest.getParentFile().mkdirs();
    String sha1 = copy(uri, tmp);
    for (String k : KNOWN) {
      if (k.equals(sha1)) {
        if (!tmp.renameTo(dest)) throw new IOException("cannot store the ROM");
        // onActivityResult tests this text's prefix to start the build.
        return "Game ROM ready. Press Play.";
      }
    }
    tmp.delete();
    return "That file is not a supported Phantom Hourglass dump (USA or Europe, clean or patched).\nSHA-1: " + sha1;
  }

  private String importSave(Uri uri) throws IOException {
    File dest = save(), tmp = new File(dest.getPath() + ".tmp");
    dest.getParentFile().mkdirs();
    copy(uri, tmp);
    // A save must be exactly the 512 KiB chip save.
    if (tmp.length() != SAVE_SIZE) {
      long size = tmp.length(); tmp.delete();
      return "That save is " + size + " bytes; a Phantom Hourglass save is " +
          SAVE_SIZE + " bytes (melonDS's .sav).";
    }
    if (dest.isFile()) {
      // An existing save is renamed with a ".bak-" suffix and a timestamp to the second before the
      // new file moves in, so each import keeps the previous save.
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      if (!dest.renameTo(new File(dest.getPath() + ".bak-" + stamp)))
        throw new IOException("cannot back up the old save");
    }
    if (!tmp.renameTo(dest)) throw new IOException("cannot store the save");
    return "Save imported (the previous one, if any, is kept as a backup).";
  }

  private String exportSave(Uri uri) throws IOException {
    // Streams the save to the chosen document in 64 KiB chunks. A null output stream from the
    // resolver is turned into an IOException.
    if (!save().isFile()) return "There is no save yet.";
    try (java.io.InputStream in = new java.io.FileInputStream(save());
         OutputStream out = getContentResolver().openOutputStream(uri)) {
      if (out == null) throw new IOException("cannot write there");
      byte[] buf = new byte[64 * 1024]; int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
    return "Save exported.";
  }

  /** Copies the document to a file and returns the copy's SHA-1 in hex. */
  private String copy(Uri uri, File to) throws IOException {
    // Hashes exactly the bytes written, in the same pass as the copy. Each digest byte becomes two
    // lowercase hex digits, giving 40 characters. NoSuchAlgorithmException is wrapped so callers
    // only handle IOException.
    try (java.io.InputStream in = getContentResolver().openInputStream(uri);
         OutputStream out = new FileOutputStream(to)) {
      if (in == null) throw new IOException("cannot open the file");
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      byte[] buf = new byte[64 * 1024]; int n;
      while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); sha.update(buf, 0, n); }
      StringBuilder hex = new StringBuilder();
      for (byte b : sha.digest()) hex.append(String.format(Locale.US, "%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
  }
}
