/*
 * The start: opens the app in its host, Robolectric, with the real PhApplication from the
 * manifest, and prints what the launcher shows. -Dsteps="label;file:/path;back;…" then taps each
 * label (in the newest dialog first, on the game screen's pad last), answers the open file picker
 * with a file or presses the phone's Back key, printing the front screen after each step. An
 * activity that is started, such as the game screen, is opened over the screen that started it;
 * when it finishes, the screen under it is resumed and takes the next steps. The update check
 * asks ReleaseServer, which lists the release -Drelease (default: this build's version).
 * -Doptimizer ships the LLVM tool stand-in, so the game is built with clang in OptimizeService.
 */
package com.lorlebex.ph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lorvolor.engine.NtrLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Screen.prefs();
        Screen.releases.version = System.getProperty("release", "0.5.2");
        if (System.getProperty("optimizer") != null) Screen.optimizer();
        screens.push(Screen.open(new Intent(RuntimeEnvironment.getApplication(), NtrLauncherActivity.class)));
        print(screens.peek().get());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step);
            Activity a = screens.peek().get();
            if (step.startsWith("file:")) Screen.answer(a, new File(step.substring(5)));
            else if (step.trim().equals("back")) Screen.back(a);
            else Screen.tap(a, step.trim());
            follow();
            print(screens.peek().get());
        }
    }

    /** The open screens, the front one first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /**
     * As Android would: opens each screen that is started, pausing and stopping the one under it,
     * and goes back to the screen under one that finished, resuming it. A start with CLEAR_TOP
     * (paired with SINGLE_TOP in the app) hands its intent to the open screen of that class and
     * finishes those above it. A finished screen is not destroyed: the game screen would then end
     * its process, which here is the start's.
     */
    private void follow() throws ClassNotFoundException {
        for (;;) {
            ActivityController<? extends Activity> front = screens.peek();
            Intent next = shadowOf(front.get()).getNextStartedActivity();
            ActivityController<? extends Activity> open = next == null ? null : opened(next);
            if (next != null && next.getComponent() == null) {
                System.out.println("(opens " + next.getAction() + ")");
            } else if (open != null) {
                for (ActivityController<? extends Activity> c : screens) if (c == open) break; else c.get().finish();
                open.newIntent(next);
            } else if (next != null) {
                front.pause();
                screens.push(Screen.open(next));
                front.stop();
            } else if (front.get().isFinishing() && screens.size() > 1) {
                front.pause();
                screens.pop();
                if (!screens.peek().get().isFinishing()) Screen.settle(screens.peek().restart().resume().get());
                front.stop();
            } else return;
        }
    }

    private ActivityController<? extends Activity> opened(Intent i) {
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
            for (ActivityController<? extends Activity> c : screens)
                if (c.get().getComponentName().equals(i.getComponent())) return c;
        return null;
    }

    private static void print(Activity a) {
        System.out.println("[" + a.getClass().getSimpleName() + (a.isFinishing() ? ", finished" : "") + "]"
                + views(a.getWindow().getDecorView()));
        System.out.println(Screen.shown(a));
    }

    /** The app's own views on the screen, such as the game screen's pad. */
    private static String views(View v) {
        String s = v.getClass().getName().startsWith("com.lorlebex") ? " " + v.getClass().getSimpleName() : "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += views(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
