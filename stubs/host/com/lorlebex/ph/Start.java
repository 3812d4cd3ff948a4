/*
 * The start: opens the app in its host, Robolectric, with the real PhApplication from the
 * manifest, and prints what the launcher shows. -Dsteps="label;file:/path;back;…" then taps each
 * label (in the newest dialog first, on the game screen's pad last), answers the open file picker
 * with a file or presses the phone's Back key, printing the screen after each step; an activity
 * that a step starts, such as the game screen, is opened. The update check asks ReleaseServer,
 * which lists the release -Drelease (default: this build's version).
 * -Doptimizer ships the LLVM tool stand-in, so the game is built with clang in OptimizeService.
 */
package com.lorlebex.ph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Screen.prefs();
        Screen.releases.version = System.getProperty("release", "0.5.2");
        if (System.getProperty("optimizer") != null) Screen.optimizer();
        Activity a = Screen.launcher();
        print(a);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("> " + step);
            if (step.startsWith("file:")) Screen.answer(a, new File(step.substring(5)));
            else if (step.trim().equals("back")) Screen.back(a);
            else Screen.tap(a, step.trim());
            android.content.Intent next = shadowOf(a).peekNextStartedActivity();
            if (next != null && next.getComponent() == null)
                System.out.println("(opens " + shadowOf(a).getNextStartedActivity().getAction() + ")");
            else if (next != null) a = Screen.started(a);
            print(a);
        }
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
