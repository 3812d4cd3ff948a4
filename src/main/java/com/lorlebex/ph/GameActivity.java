/*
 * Runs the game in the engine's activity and turns saved settings and launch extras into the
 * engine's command-line arguments. It also lays an on-screen pad, a menu and a framerate badge
 * over the engine's layout. onCreate sets orientation, refresh rate and cutout handling before
 * calling the superclass, then builds the overlays and pushes saved settings to the native side
 * through PhInput. Controller input hides the pad, and back presses step from the menu to pad
 * editing to a quit dialog. Quitting requests a resume save, waits for it off the UI thread, then
 * finishes, and onDestroy ends the process.
 */
package com.lorlebex.ph;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.NtrGameActivity;

public class GameActivity extends NtrGameActivity {
    static final String EXTRA_CONTINUE = "continue";

    private PhMenu menu;
    private FpsBadge fps;
    private DsPad pad;

    @Override
    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    @Override
    protected String[] getArguments() {
        File files = getFilesDir();
        SharedPreferences prefs = getSharedPreferences("ph_pad", MODE_PRIVATE);
        // The engine follows the player's saved renderer choice.
        boolean gpu = prefs.getBoolean("gpu", true);
        // Compute needs the GPU: with gpu off, the renderer falls through to "software" whatever
        // compute holds.
        boolean compute = gpu && prefs.getBoolean("compute", true);
        // The ROM path comes first, followed by flag-and-value pairs; for example, a saved scale
        // of 6 with the GPU renderer is passed as 4.
        List<String> args = new ArrayList<>(Arrays.asList(
                new File(files, "rom/azee.nds").getAbsolutePath(),
                "--save-file", new File(files, "saves/azee.sav").getAbsolutePath(),
                "--data-dir", files.getAbsolutePath(),
                "--renderer", compute ? "compute" : (gpu ? "gpu" : "software"),
                // 4x is the ceiling; the software renderer always runs at 1x.
                "--scale", String.valueOf(gpu ? Math.min(4, prefs.getInt("scale", 2)) : 1)));
        // Each launch extra adds its flag only when it is present, and a missing intent leaves all
        // of them out.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_CONTINUE, false)) {
            args.add("--continue");
        }
        if (getIntent() != null && getIntent().getBooleanExtra("fps_probe", false)) {
            args.add("--fps-probe");
        }
        if (getIntent() != null && getIntent().getBooleanExtra("unpaced", false)) {
            args.add("--unpaced");
        }
        // A positive exit_after adds the flag and its frame count as a separate argument; zero or
        // a negative value adds neither.
        if (getIntent() != null && getIntent().getIntExtra("exit_after", 0) > 0) {
            args.add("--exit-after-frames");
            args.add(String.valueOf(getIntent().getIntExtra("exit_after", 0)));
        }
        // Widescreen only with the GPU renderer; wide_mode 2 asks for 21:9.
        if (gpu && prefs.getBoolean("wide", false)) {
            args.add("--wide");
        }
        if (gpu && prefs.getInt("wide_mode", 1) == 2) {
            args.add("--wide21");
        }
        // Texture filtering, clamped to the known modes.
        int texQ = prefs.getInt("textures", 0);
        String[] texModes = {"pixels", "smooth", "sharp"};
        args.add("--textures");
        // Out-of-range indices snap to the ends: 5 picks "sharp" and -1 picks "pixels".
        args.add(texModes[Math.max(0, Math.min(texModes.length - 1, texQ))]);
        args.add("--fixes");
        args.add("0");
        args.add("--language");
        args.add(prefs.getString("language", "auto"));
        if (prefs.getBoolean("hd_text", false)) {
            args.add("--hd-text");
        }
        return withMigration(args.toArray(new String[0]));
    }

    void setFpsShown(boolean on) {
        if (fps != null) {
            fps.setShown(on);
        }
    }

    boolean portrait() {
        return getSharedPreferences("ph_pad", MODE_PRIVATE).getBoolean("portrait", false);
    }

    /**
     * The choice is saved before applyOrientation runs, because that method reads it back through
     * portrait(). Portrait shows both screens and landscape shows only the touch screen.
     */
    void setPortrait(boolean on) {
        getSharedPreferences("ph_pad", MODE_PRIVATE).edit().putBoolean("portrait", on).apply();
        applyOrientation();
        if (pad != null) {
            pad.setScreen(on ? PhInput.SCREEN_BOTH : PhInput.SCREEN_TOUCH);
        }
    }

    private void applyOrientation() {
        // Landscape keeps the game landscape even when the phone is held upright.
        setRequestedOrientation(portrait() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Ignores the requested size and hint and re-applies the saved orientation through
     * runOnUiThread, so the call works from any thread.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // Keep the player's orientation instead of the one SDL would set.
        runOnUiThread(this::applyOrientation);
    }

    /** Prefer the fastest display mode that is a multiple of 60 Hz, else the one closest to 60 Hz. */
    private void prefer60Hz() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        Display.Mode closest = null;
        // Only modes at the current resolution are considered, so changing the refresh rate never
        // changes the resolution.
        for (Display.Mode m : display.getSupportedModes()) {
            if (m.getPhysicalWidth() != current.getPhysicalWidth()
                    || m.getPhysicalHeight() != current.getPhysicalHeight()) {
                continue;
            }
            float hz = m.getRefreshRate();
            float multiple = hz / 60f;
            // A rate counts as a multiple of 60 when hz/60 is at least 0.99 and within 0.01 of a
            // whole number. 120 Hz gives 2.0 and qualifies, while 90 Hz gives 1.5 and 50 Hz gives
            // 0.83, so neither does.
            boolean of60 = multiple >= 0.99f && Math.abs(multiple - Math.round(multiple)) < 0.01f;
            if (of60 && (best == null || hz > best.getRefreshRate())) {
                best = m;
            }
            if (closest == null || Math.abs(hz - 60f) < Math.abs(closest.getRefreshRate() - 60f)) {
                closest = m;
            }
        }
        // When no mode is a multiple of 60, the rate nearest 60 wins: between 90 and 144 Hz, that
        // is 90.
        if (best == null) {
            best = closest;
        }
        if (best == null) {
            return;
        }
        // The mode is set as a preference in the window attributes, and the system may still pick
        // another.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle state) {
        // Orientation, keep-screen-on, refresh rate and cutout mode are all set before
        // super.onCreate, so the window starts with them.
        setRequestedOrientation(portrait() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefer60Hz();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Draw into the display cutout area.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        super.onCreate(state);

        // Without the superclass's layout there is nothing to attach overlays to, so setup stops
        // here.
        if (mLayout == null) {
            return;
        }
        // With no ROM file, the activity closes instead of creating the pad and menu.
        if (!new File(getFilesDir(), "rom/azee.nds").isFile()) {
            finish();
            return;
        }
        // The pad fills the layout and is added before the badge, so the badge draws above it. The
        // menu is built with the pad, and the pad is then handed the menu.
        pad = new DsPad(this);
        mLayout.addView(pad, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SharedPreferences prefs = getSharedPreferences("ph_pad", MODE_PRIVATE);
        fps = new FpsBadge(this, prefs);
        mLayout.addView(fps, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Re-places the badge on every change to the parent's layout, for example after a
        // rotation.
        mLayout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fps.place());
        menu = new PhMenu(this, pad, prefs);
        pad.setMenu(menu);
        PhInput.nativeSetSmooth(prefs.getBoolean("smooth", false));
        PhInput.nativeSetHdText(prefs.getBoolean("hd_text", false));
        PhInput.nativeSetFps(false);
        setFpsShown(prefs.getBoolean("fps", false));
        PhInput.nativeSetStretch(prefs.getBoolean("stretch", false));
        PhInput.nativeSetStickMode(pad.stickMode());
        // Widescreen only with the GPU renderer.
        boolean gpu = prefs.getBoolean("gpu", true);
        // Mode 0 means widescreen is off. With wide on and the GPU renderer, the saved mode is
        // clamped to 1 or 2, so 3 becomes 2 and 0 becomes 1.
        int wideMode = (prefs.getBoolean("wide", false) && gpu)
                ? Math.max(1, Math.min(2, prefs.getInt("wide_mode", 1))) : 0;
        pad.setWide(wideMode);
        PhInput.nativeSetWide(wideMode);
        if (portrait()) {
            pad.setScreen(PhInput.SCREEN_BOTH);
        }
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Regaining focus restores immersive mode; losing it releases any held input.
        if (focused) {
            hideSystemBars();
        } else if (pad != null) {
            pad.releaseAll();
        }
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Input from a controller hides the on-screen pad.
        if (pad != null && event.getKeyCode() != KeyEvent.KEYCODE_BACK && fromController(event)) {
            pad.hideForController();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (pad != null && event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            pad.hideForController();
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Gamepad and joystick sources count at once; an event with no device returns false.
     */
    private static boolean fromController(KeyEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            return true;
        }
        InputDevice device = event.getDevice();
        // A physical full keyboard counts as a controller too; virtual devices never do.
        return device != null && !device.isVirtual()
                && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
    }

    /** Request a resume save, then close the game once it is written or the wait times out. */
    private void quitWithResume() {
        quitWithResume(this::finish);
    }

    /** Quit with a resume save, then return to the launcher with the relaunch flag. */
    void restartWithResume() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing launcher instance instead of stacking a
        // new one, and the relaunch extra is set to true for it to read.
        quitWithResume(() -> {
            startActivity(new Intent(this, GameConfig.of(this).launcherActivityClass)
                    .putExtra("relaunch", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    /**
     * Polls the native flag every 30 ms for up to 6 seconds off the UI thread, so a save that
     * never finishes still lets the game close. An interruption ends the wait early, and then
     * always runs on the UI thread.
     */
    private void quitWithResume(Runnable then) {
        PhInput.nativeRequestResume();
        new Thread(() -> {
            long until = System.currentTimeMillis() + 6000;
            while (!PhInput.nativeResumeDone() && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    break;
                }
            }
            runOnUiThread(then);
        }).start();
    }

    @Override
    public void onBackPressed() {
        // An open menu takes the back press before pad editing and the quit dialog do.
        if (menu != null && menu.isOpen()) {
            menu.close();
            return;
        }
        // One back at a time: leave pad editing before offering to quit.
        if (pad != null && pad.isEditing()) {
            pad.stopEditing();
            return;
        }
        // Held pad input is released before the dialog takes focus, so no button stays pressed
        // behind it.
        if (pad != null) {
            pad.releaseAll();
        }
        new AlertDialog.Builder(this)
                .setTitle("Quit Phantom Hourglass?")
                .setMessage("Continue on the start screen picks up from here next time. "
                        + "(The game's own save holds only what you saved in the game.)")
                .setPositiveButton("Quit", (d, w) -> quitWithResume())
                .setNegativeButton("Keep playing", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish ends the process; destruction for a configuration change leaves it
        // running.
        if (isFinishing()) {
            // End the process along with the game.
            System.exit(0);
        }
    }
}
