/*
 * The second display of dual-screen phones: which displays there are, the second one's name, and
 * the settings that engine LauncherLook's dual screen dialog writes.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.view.Display;

/** Dual-screen support. */
final class DualDisplay {
    private DualDisplay() {}

    /** The displays on one line, for the bug report. */
    static String list(Context c) {
        DisplayManager dm = (DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE);
        StringBuilder b = new StringBuilder();
        if (dm != null) for (Display d : dm.getDisplays()) {
            if (b.length() > 0) b.append("; ");
            b.append(d.getDisplayId()).append(' ').append(d.getName());
        }
        return b.length() > 0 ? b.toString() : "(none)";
    }

    /** The second display's name, or null when there is none. */
    static String found(Activity a) {
        DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return null;
        for (Display d : dm.getDisplays())
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) return d.getName();
        return null;
    }

    static boolean enabled(SharedPreferences p) { return p.getBoolean("dual_screen", false); }

    /** 1 = the top screen on the second display, 0 = the touch screen. */
    static int shows(SharedPreferences p) { return p.getInt("second_shows", 0); }
}
