/*
 * Builds and runs the in-game settings panel that slides over the running game from the right
 * edge. open() attaches a dimmed backdrop and a scrolling column to the DsPad's parent view, and
 * build() fills that column with sections for the screen, display, renderer, save states, game and
 * controls. Each choice is written to the shared preferences and, where it can apply live,
 * forwarded to the native bridge, DsPad or GameActivity. After that the column is either rebuilt
 * in place by refresh() or the menu closes, sometimes followed by a restart of the game view. A
 * non-null root marks the menu as open, and refresh() does nothing once it is closed.
 */
package com.lorlebex.ph;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * In-game menu panel, overlaid on the running game. Its settings take
 * effect immediately.
 */
final class PhMenu {
    /**
     * Number of save-state slots; slot numbers run from 1 to SLOTS inclusive, both in the grid and
     * in the stored "slot" preference.
     */
    private static final int SLOTS = 12;
    /**
     * Cells per grid row, so the 12 slots form four rows of three.
     */
    private static final int COLUMNS = 3;

    /**
     * Supplies resources, the files directory, orientation, the FPS overlay and the restart and
     * back actions used by the menu rows.
     */
    private final GameActivity activity;
    /**
     * The on-screen controls; the panel is added to the pad's parent, and screen, widescreen and
     * control settings are read from and written to it.
     */
    private final DsPad pad;
    private final SharedPreferences prefs;
    /**
     * Screen density, captured once so px() can turn dp values into pixels.
     */
    private final float dp;
    /**
     * Outer backdrop; null whenever the menu is closed, which isOpen(), open(), close() and
     * refresh() all rely on.
     */
    private FrameLayout root;
    private ScrollView scroll;
    /**
     * The column that build() fills; refresh() empties and refills this same view rather than
     * creating a new panel.
     */
    private LinearLayout list;
    /**
     * Panel width in pixels, set in open() before build() runs, because states() sizes its slot
     * cells from it.
     */
    private int panelW;

    PhMenu(GameActivity activity, DsPad pad, SharedPreferences prefs) {
        this.activity = activity;
        this.pad = pad;
        this.prefs = prefs;
        this.dp = activity.getResources().getDisplayMetrics().density;
    }

    boolean isOpen() {
        return root != null;
    }

    void close() {
        // Closing twice is harmless; the second call finds root null and returns.
        if (root == null) return;
        ((ViewGroup) root.getParent()).removeView(root);
        // Clearing root is what makes isOpen() false and lets open() build a fresh panel next
        // time.
        root = null;
    }

    void open() {
        // Calling open() while the menu is already showing does nothing, so a second panel is
        // never stacked on the first.
        if (root != null) return;
        ViewGroup host = (ViewGroup) pad.getParent();
        // The panel needs the pad's parent as its host; a pad that is not attached to any view
        // leaves the menu closed.
        if (host == null) return;
        // Asks the pad to release every control before the overlay covers it and takes the
        // touches.
        pad.releaseAll();

        root = new FrameLayout(activity);
        root.setBackgroundColor(0x55000000);
        // The backdrop fills the whole host, so any tap outside the panel lands here.
        root.setOnClickListener(v -> close()); // tap the backdrop to close

        scroll = new ScrollView(activity);
        scroll.setBackgroundColor(PANEL);
        // This empty listener consumes taps on the panel, including on its padding, so they do not
        // reach the backdrop's close handler.
        scroll.setOnClickListener(v -> {
        }); // a tap on the panel does not fall through to the backdrop
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(px(16), px(10), px(16), px(24));
        scroll.addView(list);
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        // The panel is 40% of the screen width but never narrower than 320 dp, and never wider
        // than the screen. For example, with a 1080 px screen and density 2.75, 40% is 432 px, 320
        // dp is 880 px, so the panel is 880 px wide.
        panelW = Math.min(screenW, Math.max(px(320), (int) (screenW * 0.40f)));
        // build() must come after panelW is set, since the save-state grid reads it.
        build(list);
        // Gravity.END pins the panel to the right edge in left-to-right layouts, at full height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                panelW, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        root.addView(scroll, lp);

        host.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // --- styling ---------------------------------------------------------

    private static final int ACCENT = 0xFF8AB4FF;

    private static final int PANEL = 0xF0181820;

    private static final int ROW = 0xFF2A2A34;

    private static final int HINT = 0xFF9090A0;

    private int px(float dp) {
        // Rounds to the nearest pixel; with density 2.75, px(10) is 27.5 + 0.5 = 28.0, which gives
        // 28.
        return (int) (dp * this.dp + 0.5f);
    }

    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(10));
        return g;
    }

    private void section(LinearLayout list, String name) {
        // Section headings are upper-cased with the US locale so the result does not depend on the
        // device's language.
        TextView t = text(name.toUpperCase(Locale.US), 13, ACCENT);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, px(18), 0, px(4));
        list.addView(t);
    }

    /** A full-width button. */
    private void row(LinearLayout list, String label, Runnable onClick) {
        TextView t = text(label, 17, 0xFFFFFFFF);
        t.setPadding(px(12), 0, px(12), 0);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setBackground(rounded(ROW));
        t.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(48));
        lp.topMargin = px(6);
        list.addView(t, lp);
    }

    /** A settings line: the name, and what changing it actually does. */
    private LinearLayout label(String name, String hint) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, px(10), 0, 0);
        col.addView(text(name, 17, 0xFFFFFFFF));
        // The hint line is optional; a null hint gives a label with just the name.
        if (hint != null) col.addView(text(hint, 12, HINT));
        return col;
    }

    /**
     * A switch whose state reads at a glance: the track is grey when off
     * and filled with the accent colour when on.
     */
    private void toggle(LinearLayout list, String name, String hint, boolean on,
                        OnToggle listener) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A weight of 1 with zero width lets the label take all the space the switch leaves.
        row.addView(label(name, hint), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Switch sw = new Switch(activity);
        // The first state set matches checked switches and the empty set matches everything else,
        // so the accent colour means on and the darker grey means off. Track fill and thumb ring
        // share this list.
        ColorStateList tint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ACCENT, 0xFF44444F});
        GradientDrawable track = new GradientDrawable();
        track.setCornerRadius(px(13));
        track.setSize(px(46), px(26));
        track.setColor(tint);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(px(26), px(26));
        // White thumb with a ring in the track's colour.
        thumb.setColor(0xFFFFFFFF);
        thumb.setStroke(px(3), tint);
        sw.setTrackDrawable(track);
        sw.setThumbDrawable(thumb);
        sw.setShowText(false);
        // Clearing the text leaves only the track and thumb drawn.
        sw.setText(null);
        // The state is set before the listener is attached, so setting the starting value does not
        // fire the callback.
        sw.setChecked(on);
        sw.setOnCheckedChangeListener((v, isOn) -> listener.set(isOn));
        row.addView(sw);
        // Tapping anywhere on the row flips the switch, which in turn fires the checked-change
        // listener above.
        row.setOnClickListener(v -> sw.toggle());
        list.addView(row);
    }

    interface OnToggle {
        void set(boolean on);
    }

    /** A row of equal-width chips; the current choice is filled in. */
    private void chips(LinearLayout list, String[] names, int chosen, OnChoice listener,
                       boolean[] available) {
        LinearLayout row = new LinearLayout(activity);
        for (int i = 0; i < names.length; i++) {
            final int in = i;
            // A null availability array enables every chip; otherwise it must have at least one
            // entry per name.
            boolean ok = available == null || available[i];
            // Passing -1 as chosen leaves every chip unfilled, as the save/load pair does.
            boolean sel = i == chosen;
            TextView b = text(names[i], 16, sel ? 0xFF000000
                    : ok ? 0xFFFFFFFF : 0xFF606068);
            b.setGravity(Gravity.CENTER);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setBackground(rounded(sel ? ACCENT : ok ? ROW : 0xFF202028));
            // Unavailable chips get no click listener, so tapping them does nothing, and they are
            // drawn dimmed.
            if (ok) b.setOnClickListener(v -> listener.pick(in));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, px(44), 1);
            // Only chips after the first get a left gap, so the row lines up with the full-width
            // rows.
            lp.setMargins(i == 0 ? 0 : px(6), px(6), 0, px(4));
            row.addView(b, lp);
        }
        list.addView(row);
    }

    interface OnChoice {
        void pick(int i);
    }

    private File slotFile(int slot, String ext) {
        // Files live under the app's "states" directory; slot 3 with "png" becomes
        // states/slot-03.png.
        return new File(new File(activity.getFilesDir(), "states"),
                String.format(Locale.US, "slot-%02d.%s", slot, ext));
    }

    private String slotTime(int slot) {
        File state = slotFile(slot, "state");
        // A slot counts as used only when its .state file exists; null means empty for the grid
        // and for the Load chip.
        if (!state.isFile()) return null;
        try (BufferedReader r = new BufferedReader(new FileReader(slotFile(slot, "txt")))) {
            String line = r.readLine();
            // The caption is the first line of the slot's .txt file; an empty file falls back to
            // "saved".
            return line == null || line.isEmpty() ? "saved" : line;
        } catch (IOException e) {
            // A missing or unreadable .txt file (FileNotFoundException is an IOException) still
            // shows the slot as "saved".
            return "saved";
        }
    }

    /** The slot's screenshot holds both screens; cut out the one being shown. */
    private Bitmap slotPicture(int slot) {
        Bitmap total = BitmapFactory.decodeFile(slotFile(slot, "png").getAbsolutePath());
        // Only a 256×384 picture, both 256×192 screens stacked, is cut; anything else or an
        // undecodable file gives no picture.
        if (total == null || total.getWidth() != 256
                || total.getHeight() != 384) return null;
        // The top half is used only when just the top screen is shown; touch-only and both-screens
        // modes use the lower half.
        int y = pad.screen() == PhInput.SCREEN_TOP ? 0 : 192;
        return Bitmap.createBitmap(total, 0, y, 256, 192);
    }

    // --- save states -------------------------------------------------------

    private void states(LinearLayout list) {
        section(list, "Save states");
        // The stored slot is clamped to 1..SLOTS so a bad value still selects a real cell.
        int slot = Math.max(1, Math.min(SLOTS, prefs.getInt("slot", 1)));
        // Cell width is what remains of the panel after the list's 16 dp padding on each side and
        // the 6 dp gaps between columns, split three ways. With an 880 px panel at density 2.75:
        // (880 − 88 − 2×17) / 3 = 252 px.
        int w = (panelW - px(32) - px(6) * (COLUMNS - 1)) / COLUMNS;
        LinearLayout row = null;
        for (int i = 1; i <= SLOTS; i++) {
            // A new row starts at slots 1, 4, 7 and 10, so row is never null when a cell is added.
            if ((i - 1) % COLUMNS == 0) {
                row = new LinearLayout(activity);
                list.addView(row);
            }
            final int in = i;
            String time = slotTime(i);
            boolean sel = i == slot;
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(px(3), px(3), px(3), px(3));
            cell.setBackground(rounded(sel ? ACCENT : 0xFF202028));

            ImageView shot = new ImageView(activity);
            shot.setScaleType(ImageView.ScaleType.FIT_XY);
            // Empty slots get a darker picture background than used ones, even when a used slot
            // has no readable picture.
            shot.setBackgroundColor(time == null ? 0xFF121218 : 0xFF2A2A34);
            Bitmap picture = time != null ? slotPicture(i) : null;
            if (picture != null) shot.setImageBitmap(picture);
            cell.addView(shot, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (w - px(6)) * 3 / 4));

            TextView caption = text(in + (time == null ? "  empty" : "  " + time),
                    11, sel ? 0xFF000000 : time == null ? 0xFF707078 : 0xFFFFFFFF);
            caption.setSingleLine(true);
            caption.setPadding(px(2), px(2), 0, 0);
            cell.addView(caption);
            cell.setOnClickListener(v -> {
                // Only the preference changes here; the rebuild then moves the highlight and
                // retargets the Save and Load chips.
                prefs.edit().putInt("slot", in).apply();
                refresh(); // picking a slot leaves the menu open
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    w, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((i - 1) % COLUMNS == 0 ? 0 : px(6), px(6), 0, 0);
            row.addView(cell, lp);
        }
        String[] labels = {"Save to " + slot, "Load " + slot};
        // Load is available only when the chosen slot has a .state file; Save always is.
        boolean[] ok = {true, slotTime(slot) != null};
        // The lambda captures the slot clamped during this build, and either action closes the
        // menu.
        chips(list, labels, -1, pick -> {
            if (pick == 0) PhInput.nativeSaveState(slot);
            else PhInput.nativeLoadState(slot);
            close();
        }, ok);
        TextView h = text(
                "A state is the whole game at that moment. Loading one never changes "
                        + "your save in the game itself.",
                12, HINT);
        h.setPadding(px(4), px(4), 0, 0);
        list.addView(h);
    }

    private void refresh() {
        if (root == null) return;
        // The scroll offset is read before the views are removed, because emptying the list resets
        // it.
        int y = scroll.getScrollY();
        list.removeAllViews();
        build(list);
        // Scrolling is posted so it runs after the rebuilt list has been laid out and is tall
        // enough to scroll back to.
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    private void build(LinearLayout list) {
        // Header: the title, the game's frame rate and the close button.
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Menu", 22, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The frame rate is read once per build, so it only updates when the menu is rebuilt or
        // reopened.
        TextView fps = text(String.format(Locale.US, "%.1f fps", PhInput.nativeGameFps()),
                13, HINT);
        fps.setPadding(0, 0, px(8), 0);
        head.addView(fps);
        TextView x = text("\u2715", 24, 0xFFFFFFFF);
        x.setPadding(px(12), px(4), px(4), px(4));
        x.setOnClickListener(v -> close());
        head.addView(x);
        list.addView(head);

        section(list, "Screen");
        chips(list, new String[]{"Touch screen", "Top screen", "Both"},
                pad.screen(), i -> { pad.setScreen(i); refresh(); }, null);
        toggle(list, "Portrait",
                "Hold the phone upright: both screens stacked, like a DS held open, "
                        + "the controls under them (also the \u27F3 button).",
                activity.portrait(), on -> { close(); activity.setPortrait(on); });

        section(list, "Display");
        list.addView(label("Picture", "Sharp keeps the DS's pixels crisp; smooth softens them "
                + "when they are scaled up."));
        boolean smooth = prefs.getBoolean("smooth", false);
        chips(list, new String[]{"Sharp", "Smooth"}, smooth ? 1 : 0, pick -> {
            prefs.edit().putBoolean("smooth", pick == 1).apply();
            PhInput.nativeSetSmooth(pick == 1);
            refresh();
        }, null);
        toggle(list, "HD text", "Renders dialogue text with a smooth vector font at screen resolution.",
                prefs.getBoolean("hd_text", false), on -> {
            prefs.edit().putBoolean("hd_text", on).apply();
            PhInput.nativeSetHdText(on);
        });
        list.addView(label("Picture size", "Fit keeps the DS's shape; Stretch fills the whole "
                + "screen (the controls sit over the picture)."));
        chips(list, new String[]{"Fit", "Stretch"},
                prefs.getBoolean("stretch", false) ? 1 : 0, pick -> {
                    prefs.edit().putBoolean("stretch", pick == 1).apply();
                    PhInput.nativeSetStretch(pick == 1);
                    refresh();
                }, null);
        toggle(list, "FPS counter", "The game's frames per second. Drag it anywhere on the screen.",
                prefs.getBoolean("fps", false), on -> {
                    prefs.edit().putBoolean("fps", on).apply();
                    activity.setFpsShown(on);
                });
        // Renderer: what is drawing right now, which may differ from what the
        // preferences ask for when hardware or compute failed to start.
        boolean gpuFailed = PhInput.nativeGpuFailed();
        // Compute failure is only considered when hardware rendering started; if hardware failed,
        // the software renderer is active either way.
        boolean computeFailed = !gpuFailed && PhInput.nativeComputeFailed();
        boolean gpu = prefs.getBoolean("gpu", true) && !gpuFailed;
        // OpenGL is what draws when hardware is on and compute either failed or is switched off.
        // For example, gpu and compute both on but compute failed gives OpenGL.
        boolean opengl = gpu && (computeFailed || !prefs.getBoolean("compute", true));
        // The stored scale is capped at 4, the highest internal resolution offered.
        int scale = Math.min(4, prefs.getInt("scale", 2));

        list.addView(label("Renderer",
                gpuFailed ? "Hardware rendering could not start; the DS software renderer is active."
                        : computeFailed
                        ? "Compute is unavailable on this phone; the standard GPU renderer is drawing the game."
                        : "Compute draws the game at higher resolution with accurate 3D. "
                        + "OpenGL is much faster on older phones, but some 3D can flicker. "
                        + "Software uses the DS's native picture."));
        // Chip index of the renderer actually drawing: 0 software, 1 OpenGL, 2 compute.
        int current = !gpu ? 0 : opengl ? 1 : 2;
        chips(list, new String[]{"Software", "OpenGL", "Compute"}, current, pick -> {
            // Picking the chip that is already drawing does nothing, which avoids an unneeded
            // restart.
            if (pick == current) return;
            boolean wantGpu = pick >= 1;
            boolean wantCompute = pick == 2;
            // The scale is re-saved already capped at 4.
            int s = Math.min(4, prefs.getInt("scale", 2));
            prefs.edit().putBoolean("gpu", wantGpu)
                    .putBoolean("compute", wantCompute).putInt("scale", s).apply();
            if (wantGpu) {
                // A hardware renderer change needs a restart of the game view.
                close();
                activity.restartWithResume();
            } else {
                // Switching to software applies live through the bridge, at scale 1, and both the
                // core and the pad go back to 4:3.
                PhInput.nativeSetCompute(false);
                PhInput.nativeSetVideo(false, 1);
                // Software has no widescreen.
                PhInput.nativeSetWide(0);
                pad.setWide(0);
                refresh();
            }
        }, new boolean[]{true, true, true});
        list.addView(label("Internal resolution", gpu
                ? "Higher resolution; up to 4× on Android."
                : "Software runs at the DS's native resolution."));
        int[] scalePicks = {1, 2, 4};
        int scalePick = 0;
        // The search starts at index 1, so under software, or with a stored scale other than 2 or
        // 4, the 1× chip stays filled.
        for (int i = 1; i < scalePicks.length; i++) {
            if (gpu && scalePicks[i] == scale) scalePick = i;
        }
        chips(list, new String[]{"1×", "2×", "4×"}, scalePick, pick -> {
            // 1× is the only enabled chip under software and does nothing; with a hardware
            // renderer it is disabled.
            if (pick == 0) return; // software: always the DS's own picture
            prefs.edit().putInt("scale", scalePicks[pick]).apply();
            PhInput.nativeSetVideo(true, scalePicks[pick]);
            refresh();
        }, new boolean[]{!gpu, gpu, gpu});
        // Texture filtering is offered only while OpenGL is drawing.
        if (opengl) {
            list.addView(label("3D textures", (computeFailed
                    ? "Compute is unavailable, so the standard GPU renderer is active. "
                    : "")
                    + "Pixels keeps the DS's blocky texels; Smooth blends them; Sharp keeps "
                    + "them crisp with soft edges between."));
            // Out-of-range stored values are clamped to the three chip indices.
            int textures = Math.max(0, Math.min(2, prefs.getInt("textures", 0)));
            chips(list, new String[]{"Pixels", "Smooth", "Sharp"}, textures, pick -> {
                prefs.edit().putInt("textures", pick).apply();
                PhInput.nativeSetTextures(pick);
                refresh();
            }, new boolean[]{true, true, true});
        }
        states(list);

        section(list, "Game");
        list.addView(label("Language", "Takes effect next time you start from the title screen "
                + "(not Continue)."));
        boolean eur = LauncherLook.isEuropeRom(activity.getFilesDir());
        // European ROMs get German and Italian as extra choices; the codes and names arrays must
        // stay the same length and order.
        String[] codes = eur ? new String[]{"auto", "en", "fr", "de", "it", "es"}
                : new String[]{"auto", "en", "fr", "es"};
        String[] names = eur ? new String[]{"Auto", "EN", "FR", "DE", "IT", "ES"}
                : new String[]{"Auto", "EN", "FR", "ES"};
        String language = prefs.getString("language", "auto");
        int picked = 0;
        // A stored code that is not in this list leaves Auto selected.
        for (int i = 0; i < codes.length; i++) if (codes[i].equals(language)) picked = i;
        chips(list, names, picked, pick -> {
            prefs.edit().putString("language", codes[pick]).apply();
            refresh();
        }, null);
        File ach = new File(activity.getFilesDir(), "saves/achievements.txt");
        // The row label shows a summary of the achievements file, and the dialog rebuilds the menu
        // through refresh when it reports back.
        row(list, "Achievements (" + PhAchievementsUi.summaryText(ach, true) + ")",
                () -> PhAchievementsUi.showDialog(activity, ach, true, this::refresh));
        row(list, "Quit the game", () -> {
            // Closing first leaves no panel on screen while the activity handles the back press.
            close();
            activity.onBackPressed();
        });

        section(list, "Controls");
        // Widescreen needs a hardware renderer (OpenGL or Compute).
        boolean widescreenUseful = prefs.getBoolean("gpu", true)
                && !PhInput.nativeGpuFailed();
        // With "wide" off the mode is 0; with it on, the stored wide_mode is clamped to 1 (16:9)
        // or 2 (21:9).
        int wideMode = prefs.getBoolean("wide", false)
                ? Math.max(1, Math.min(2, prefs.getInt("wide_mode", 1))) : 0;
        list.addView(label("Widescreen", "With OpenGL or Compute, shows more of the world at "
                + "the sides. Some objects may appear late at the edges."));
        chips(list, new String[]{"4:3", "16:9", "21:9"},
                wideMode,
                pick -> {
                    // Without a hardware renderer any pick is treated as 4:3.
                    int mode = widescreenUseful ? pick : 0;
                    if (mode == wideMode) return;
                    // Switching back to 4:3 clears "wide" and stores 1 in wide_mode.
                    prefs.edit().putBoolean("wide", mode != 0)
                            .putInt("wide_mode", mode != 0 ? mode : 1).apply();
                    // With a hardware renderer the new mode takes effect by restarting the game
                    // view; otherwise 4:3 is applied live to the core and the pad.
                    if (widescreenUseful) {
                        close();
                        activity.restartWithResume();
                    } else {
                        PhInput.nativeSetWide(mode);
                        pad.setWide(mode);
                        refresh();
                    }
                }, new boolean[]{true, widescreenUseful, widescreenUseful});
        toggle(list, "Analog stick", "In place of the D-pad, like the 3DS's circle pad: "
                        + "Link walks the way you push it, running at the rim. A "
                        + "controller's left stick does the same.",
                pad.stickMode(), pad::setStickMode);
        row(list, "Move and resize controls", () -> {
            close();
            pad.startEditing();
        });
        // Each group entry supplies an id at index 0 and a switch label at index 1.
        for (String[] g : DsPad.GROUPS) {
            final String id = g[0];
            toggle(list, g[1], null, pad.groupOn(id), on -> pad.setGroup(id, on));
        }
        // The label holds the current value, so each tap cycles it and rebuilds the menu to show
        // the new one.
        row(list, "Opacity: " + pad.opacityPercent() + "%", () -> {
            pad.cycleOpacity();
            refresh();
        });
        row(list, "Size: " + pad.sizeName(), () -> {
            pad.cycleSize();
            refresh();
        });

        TextView about = text(
                "The game's own code runs natively (recompiled for this phone); "
                        + "melonDS provides the DS hardware. "
                        + "Touch the picture: it is the stylus.",
                12, HINT);
        about.setPadding(0, px(20), 0, 0);
        list.addView(about);
    }
}
