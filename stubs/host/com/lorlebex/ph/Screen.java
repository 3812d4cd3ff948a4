/*
 * Host side of the start and the tests: runs the app's activities under Robolectric as a player
 * would use them. It reads what a screen shows (the activity and its open dialogs), taps a control
 * by its label, answers a file picker with a file, and lets the app's threads finish. The update
 * check is pointed at ReleaseServer on this machine.
 */
package com.lorlebex.ph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvolor.engine.NtrLauncherActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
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

    static NtrLauncherActivity launcher() throws IOException {
        prefs();
        NtrLauncherActivity a = Robolectric.buildActivity(NtrLauncherActivity.class).setup().get();
        settle(a);
        return a;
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

    static List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) open.add(0, d);
        return open;
    }

    /** What the activity shows, then each open dialog, the newest last. */
    static String shown(Activity a) {
        StringBuilder b = new StringBuilder(text(a.getWindow().getDecorView()));
        List<Dialog> open = dialogs();
        for (int i = open.size() - 1; i >= 0; i--) {
            Dialog d = open.get(i);
            if (d.getOwnerActivity() != null && d.getOwnerActivity() != a) continue;
            b.append("--- dialog ---\n").append(text(d.getWindow().getDecorView()));
            if (items(d) != null)
                for (CharSequence item : shadowOf((AlertDialog) d).getItems()) b.append("• ").append(item).append('\n');
        }
        return b.toString();
    }

    private static CharSequence[] items(Dialog d) {
        return d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                ? shadowOf((AlertDialog) d).getItems() : null;
    }

    /** Taps the control whose label starts with the text, in the newest dialog first. */
    static void tap(Activity a, String label) {
        for (Dialog d : dialogs()) {
            if (items(d) != null) {
                CharSequence[] items = items(d);
                for (int i = 0; i < items.length; i++)
                    if (matches(items[i], label)) { shadowOf((AlertDialog) d).clickOnItem(i); settle(a); return; }
            }
            if (click(d.getWindow().getDecorView(), label)) { settle(a); return; }
        }
        if (!click(a.getWindow().getDecorView(), label))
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

    /** Answers the file picker the activity opened with the file. */
    static void answer(Activity a, File f) {
        ShadowActivity s = shadowOf(a);
        ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
        if (r == null) throw new AssertionError("no file picker is open");
        s.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle(a);
    }

    /** Runs the UI thread until the screen has stayed the same for a while. */
    static void settle(Activity a) {
        String last = "";
        for (int same = 0, i = 0; same < 6 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = shown(a);
            same = now.equals(last) ? same + 1 : 0;
            last = now;
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    /** Opens the activity the last tap started, as the system would. */
    static Activity started(Activity a) throws ClassNotFoundException {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) throw new AssertionError("nothing was started:\n" + shown(a));
        Activity next = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                .asSubclass(Activity.class), i).setup().get();
        settle(next);
        return next;
    }
}
