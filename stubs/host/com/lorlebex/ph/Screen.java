/*
 * Host side of the start and the tests: runs the app's activities under Robolectric as a player
 * would use them. It reads what a screen shows (the activity and its open dialogs), taps a control
 * by its label (or, on the game screen, the pad control that DsPad draws with it), presses Back,
 * answers a file picker with a file, and lets the app's threads and the services it starts finish.
 * The update check is pointed at ReleaseServer on this machine; optimizer() ships the LLVM tool
 * stand-in (stubs/native/libllvm.sh) in the app's native library directory.
 */
package com.lorlebex.ph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvolor.engine.NtrLauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

final class Screen {
    private Screen() {}

    static ReleaseServer releases;

    /** The game's prefs, with the update check asking the release server stand-in. */
    static SharedPreferences prefs() throws IOException {
        if (releases == null) releases = new ReleaseServer("0.5.2");
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("ph_pad", 0);
        p.edit().putString("update_api", releases.address).apply();
        return p;
    }

    /** Ships the LLVM tool stand-in as the app's libllvm.so, so the launcher builds with clang. */
    static File optimizer() throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
        File tool = new File(info.nativeLibraryDir, "libllvm.so");
        tool.getParentFile().mkdirs();
        Files.copy(new File("stubs/native/libllvm.sh").toPath(), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
        tool.setExecutable(true, false);
        return tool;
    }

    static NtrLauncherActivity launcher() throws IOException, ClassNotFoundException {
        prefs();
        return (NtrLauncherActivity) open(new Intent(RuntimeEnvironment.getApplication(), NtrLauncherActivity.class)).get();
    }

    static File files() { return RuntimeEnvironment.getApplication().getFilesDir(); }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The activity's open dialogs, the newest first. */
    static List<Dialog> dialogs(Activity a) {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && owner(d) == a) open.add(0, d);
        return open;
    }

    /** What the activity shows, then each open dialog, the newest last. */
    static String shown(Activity a) {
        StringBuilder b = new StringBuilder(text(a.getWindow().getDecorView()));
        List<Dialog> open = dialogs(a);
        for (int i = open.size() - 1; i >= 0; i--) {
            Dialog d = open.get(i);
            b.append("--- dialog ---\n").append(text(d.getWindow().getDecorView()));
            if (items(d) != null)
                for (CharSequence item : shadowOf((AlertDialog) d).getItems()) b.append("• ").append(item).append('\n');
        }
        return b.toString();
    }

    /** The activity whose context the dialog was made with. */
    private static Context owner(Dialog d) {
        Context c = d.getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private static CharSequence[] items(Dialog d) {
        return d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                ? shadowOf((AlertDialog) d).getItems() : null;
    }

    /** Taps the control whose label starts with the text, in the newest dialog first. */
    static void tap(Activity a, String label) {
        for (Dialog d : dialogs(a)) {
            if (items(d) != null) {
                CharSequence[] items = items(d);
                for (int i = 0; i < items.length; i++)
                    if (matches(items[i], label)) { shadowOf((AlertDialog) d).clickOnItem(i); settle(a); return; }
            }
            if (click(d.getWindow().getDecorView(), label)) { settle(a); return; }
        }
        if (!click(a.getWindow().getDecorView(), label) && !press(a, label))
            throw new AssertionError("no \"" + label + "\" on the screen:\n" + shown(a));
        settle(a);
    }

    private static boolean matches(CharSequence text, String label) {
        return text != null && text.toString().replace("✓", "").trim().startsWith(label);
    }

    private static boolean click(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && matches(((TextView) v).getText(), label)) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
                if (c.hasOnClickListeners()) return c.performClick();
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    /**
     * Presses and releases the game screen's pad control that DsPad draws with the label, as a
     * finger would: where the label is drawn, through the activity's window.
     */
    private static boolean press(Activity a, String label) {
        float[] at = drawn(a, label);
        if (at == null) return false;
        touch(a, at);
        return true;
    }

    /** Where in the activity's window the game screen's pad draws the label, or null. */
    static float[] drawn(Activity a, String label) {
        View pad = find(a.getWindow().getDecorView(), DsPad.class);
        if (pad == null || pad.getWidth() == 0) return null;
        List<float[]> drawn = new ArrayList<>();
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                if (text.equals(label)) drawn.add(new float[] {x, y});
            }
        });
        if (drawn.isEmpty()) return null;
        int[] window = new int[2];
        pad.getLocationInWindow(window);
        return new float[] {window[0] + drawn.get(0)[0], window[1] + drawn.get(0)[1]};
    }

    /** A finger's press and release at the place in the activity's window. */
    static void touch(Activity a, float[] at) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, at[0], at[1], 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses the phone's Back key on the screen's newest dialog, or else on the activity. */
    static void back(Activity a) {
        List<Dialog> open = dialogs(a);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (open.isEmpty()) a.dispatchKeyEvent(key);
            else open.get(0).dispatchKeyEvent(key);
        }
        settle(a);
    }

    /** Answers the file picker the activity opened with the file. */
    static void answer(Activity a, File f) {
        ShadowActivity s = shadowOf(a);
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        if (r == null) throw new AssertionError("no file picker is open");
        s.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle(a);
    }

    private static final List<Service> services = new ArrayList<>();

    /**
     * Runs the UI thread, as time goes by, and each service the app starts, until the services
     * have stopped and the screen has stayed the same for a while.
     */
    static void settle(Activity a) {
        String last = "";
        for (int same = 0, i = 0; same < 6 && i < 600; i++) {
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                services.add(start(s));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            services.removeIf(s -> shadowOf(s).isStoppedBySelf());
            String now = shown(a);
            same = now.equals(last) && services.isEmpty() ? same + 1 : 0;
            last = now;
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    private static Service start(Intent i) {
        try {
            return Robolectric.buildService(Class.forName(i.getComponent().getClassName())
                    .asSubclass(Service.class), i).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity the last tap started, as the system would. */
    static Activity started(Activity a) throws ClassNotFoundException {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing was started:\n" + shown(a));
        return open(i).get();
    }

    /** Opens the activity the intent names and lets it settle. */
    static ActivityController<? extends Activity> open(Intent i) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        settle(c.get());
        return c;
    }
}
