/*
 * Builds the launcher's screens and dialogs for one game, using a single FrameLayout root that
 * begin() clears and refills on every call. begin() stacks a backdrop, a darkening scrim, a
 * scrolling menu column and a version label, then returns the column so callers can append button,
 * small, tab and note views. The backdrop is the first of these that exists: a custom image in the
 * game's files directory, the resume screenshot, a packaged cover drawable, or the caller's
 * fallback art. The settings dialogs read and write SharedPreferences, call a changed callback
 * after each edit and reopen themselves with fresh labels. The controller remap keeps a pad_map
 * line in settings.ini, and a picked background reaches importBackground through the activity's
 * result for REQUEST_BACKGROUND.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The launcher's look: the full-bleed backdrop, the side menu and its
 * controls, dialogs, and the settings screens.
 */
final class LauncherLook {

    /**
     * Name of the custom backdrop inside the game's files directory. Whether this file exists
     * decides hasCustomBackground, and that changes how isCover and addPicture treat the picture.
     */
    private static final String BG_FILE = "launcher_bg.img";

    /** The side menu's width beside the picture on a wide screen. */
    private static final int MENU_WIDTH_DP = 440;

    /**
     * Parallel arrays: index i of the values array is what gets stored under the "language" pref,
     * and the same index of the labels array is what the user sees. This smaller set is used
     * unless isEuropeRom matches. Slot 0, "auto", is also langIndex's fallback.
     */
    private static final String[] USA_LANG_VALUES = { "auto", "en", "fr", "es" };
    private static final String[] USA_LANG_LABELS = { "Auto (system)", "English", "Français", "Español" };
    /**
     * The Europe set adds two languages to the USA set and keeps the same index pairing with its
     * labels.
     */
    private static final String[] EUR_LANG_VALUES = { "auto", "en", "fr", "de", "it", "es" };
    private static final String[] EUR_LANG_LABELS = { "Auto (system)", "English", "Français", "Deutsch",
            "Italiano", "Español" };

    /**
     * Serves as the Context for every view, as the source of resources and display metrics, and as
     * the owner of the window and of startActivityForResult.
     */
    private final Activity activity;
    /** Holds the backdrop and the menu. */
    final FrameLayout root;
    /**
     * Read at call time by filesDir, by begin's version label, by the diagram's accent colour and
     * by the settings checks. A later setGameConfig therefore affects only the work that runs
     * after it.
     */
    private GameConfig cfg;

    /**
     * The root is created once and reused; begin() empties it rather than replacing it. The black
     * fill shows wherever no picture covers the screen.
     */
    LauncherLook(Activity activity, GameConfig cfg) {
        this.activity = activity;
        this.cfg = cfg;
        root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);
    }

    void setGameConfig(GameConfig cfg) { this.cfg = cfg; }

    /**
     * The custom backdrop, the resume screenshot and settings.ini all resolve against this
     * directory for the current cfg.
     */
    private File filesDir() {
        return GameRegistry.filesDir(activity, cfg);
    }

    /**
     * Rounds to the nearest pixel. For example, at density 2.625, dp(14) is 36.75 and becomes 37
     * px.
     */
    int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                activity.getResources().getDisplayMetrics()));
    }

    // --- immersive mode ---

    void hideSystemBars() {
        // Below API 30 the legacy flags apply. IMMERSIVE_STICKY lets a swipe show the bars only
        // briefly. The return keeps getInsetsController, an API 30 call, from running on these
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            //noinspection deprecation
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        // When no controller is returned, the bars are simply left as they are.
        WindowInsetsController c = activity.getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /** The controller's A button clicks the focused view when released. */
    boolean onKey(KeyEvent e) {
        // Any other key returns false so the activity's normal key handling goes on.
        if (e.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) {
            return false;
        }
        View f = activity.getCurrentFocus();
        // A is consumed on both the down and the up event, but the click fires only on the up
        // event, so one press gives exactly one click. With nothing focused the press is still
        // consumed.
        if (f != null && e.getAction() == KeyEvent.ACTION_UP) {
            f.performClick();
        }
        return true;
    }

    // --- layout ---

    /** True when the screen is taller than it is wide. */
    private boolean portrait() {
        // Compares raw pixels, so a square screen counts as wide.
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return m.heightPixels > m.widthPixels;
    }

    /** A short panel: trim the side menu's padding and type so all the buttons fit. */
    private boolean compact() {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // True on every wide screen, and upright only when the height is under 560 dp. For
        // example, 1000 px at density 2.0 is 500 dp, which is compact; 2400 px at 2.75 is about
        // 873 dp, which is not.
        return !portrait() || (m.heightPixels / m.density) < 560;
    }

    /**
     * Rebuilds the whole launcher screen. Views are added in z-order: backdrop, scrim, menu
     * scroller, then the version label on top. The returned column already holds the title and
     * subtitle, and the caller appends its controls below them.
     */
    LinearLayout begin(String title, String subtitle, Drawable fallbackArt) {
        root.removeAllViews();
        Bitmap pic = background();
        // isCover is only called with a decoded picture. When no picture is found and no fallback
        // art is given, only the root's black fill remains.
        if (pic != null && isCover(pic)) {
            addCover(pic);
        } else if (pic != null) {
            // The game's own capture fits the height; a custom image fills.
            addPicture(pic, !hasCustomBackground());
        } else if (fallbackArt != null) {
            // The fallback drawable is stretched over the whole root.
            View art = new View(activity);
            art.setBackground(fallbackArt);
            root.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        final boolean upright = portrait();
        final boolean tight = compact();
        // Legibility over the picture: the wash rises from the bottom when
        // upright, and from the left edge on a wide screen.
        View scrim = new View(activity);
        // The wash runs from about 94% black (0xF0) through 69% to about 19% (0x30). Its darkest
        // end sits under the menu: the bottom when upright, the left edge on a wide screen.
        scrim.setBackground(new GradientDrawable(
                upright ? GradientDrawable.Orientation.BOTTOM_TOP : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xF0000000, 0xB0000000, 0x30000000 }));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // Upright, the items sink to the bottom so the picture stays visible above them; on a wide
        // screen they are centred vertically.
        column.setGravity(upright ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        if (upright) {
            column.setPadding(dp(20), dp(16), dp(20), dp(24));
        } else {
            column.setPadding(dp(32), dp(10), dp(16), dp(10));
        }
        // Once the column is taller than the panel, it scrolls.
        ScrollView scroll = new ScrollView(activity);
        // Fill-viewport stretches the column to at least the scroller's height, which is what lets
        // the BOTTOM or CENTER_VERTICAL gravity act when the content is short.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(column);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Upright, the panel is full width. On a wide screen it takes the smaller of 520 dp
        // and 64% of the width; for example, on 2400 px at density 2.75 that is min(1430, 1536) =
        // 1430 px.
        int panelWidth = upright ? MATCH_PARENT : Math.min(dp(520), Math.round(dm.widthPixels * 0.64f));
        root.addView(scroll, new FrameLayout.LayoutParams(panelWidth, MATCH_PARENT, Gravity.START));

        // Anchored to the bottom-right of the root, outside the scroller, so it stays put while
        // the menu scrolls.
        TextView version = text("v" + cfg.versionName + " (" + cfg.commit + ")", 11, 0x99FFFFFF, false);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        vlp.setMargins(0, 0, dp(16), dp(10));
        root.addView(version, vlp);

        TextView head = text(title, tight ? 20 : 26, 0xFFFFFFFF, true);
        // A 0.92 multiplier tightens the gap between lines when a long title wraps.
        head.setLineSpacing(0, 0.92f);
        column.addView(head);
        TextView sub = text(subtitle, tight ? 12 : 14, 0xFFB8C7E0, false);
        // The bottom padding is the gap between the subtitle and the first control.
        sub.setPadding(0, dp(2), 0, dp(tight ? 6 : 12));
        column.addView(sub);
        return column;
    }

    /**
     * setTextSize(float) takes its size in scaled pixels, so every size passed here follows the
     * user's font scale.
     */
    TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return t;
    }

    /**
     * Returns the view so the caller can change its text later.
     */
    TextView note(LinearLayout column, String s) {
        TextView t = text(s, 12, 0xFF9FB0CC, false);
        column.addView(t);
        return t;
    }

    /**
     * A full-width tile with a bold label and an optional detail line of up to two lines. It is
     * focusable so controller navigation reaches it and onKey's A button can click it.
     */
    View button(LinearLayout parent, String label, String detail, Runnable click) {
        final boolean tight = compact();
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(tight ? 14 : 18), dp(tight ? 6 : 9), dp(tight ? 14 : 18), dp(tight ? 6 : 9));
        b.addView(text(label, tight ? 16 : 18, 0xFFFFFFFF, true));
        if (detail != null) {
            TextView d = text(detail, tight ? 11.5f : 12.5f, 0xFFC8D2E6, false);
            d.setMaxLines(2);
            b.addView(d);
        }
        b.setBackground(states());
        b.setFocusable(true);
        b.setClickable(true);
        // The listener ignores the clicked view and just runs the caller's action.
        b.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(tight ? 5 : 7);
        parent.addView(b, lp);
        return b;
    }

    /** A horizontal row for side-by-side {@link #small} buttons. */
    LinearLayout row(LinearLayout column) {
        // Children added by small or tab get weight 1, so they share this row's width equally.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        column.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * A compact, equal-width button for a row. Text is clamped to one ellipsized
     * line and the padding is tight so long labels fit the panel instead of
     * wrapping.
     */
    View small(LinearLayout row, String label, Runnable click) {
        final boolean tight = compact();
        TextView t = text(label, tight ? 13 : 14, 0xFFFFFFFF, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(6), dp(tight ? 7 : 9), dp(6), dp(tight ? 7 : 9));
        t.setBackground(states());
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(v -> click.run());
        // Width 0 with weight 1 splits the row evenly. Only the second and later children get a
        // left margin, so the first stays flush with the column edge.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.bottomMargin = dp(tight ? 5 : 7);
        if (row.getChildCount() > 0) {
            lp.leftMargin = dp(6);
        }
        row.addView(t, lp);
        return t;
    }

    /**
     * A tab label for a tab bar: compact and equal-width, ellipsized to one
     * line, with a fill and outline distinguishing the selected tab from the
     * others.
     */
    View tab(LinearLayout row, String label, boolean selected, Runnable click) {
        // Uses a fixed 13 sp, whatever compact() says.
        TextView t = text(label, 13, 0xFFFFFFFF, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(6), dp(8), dp(6));
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed wins over focused. The
        // selected flag only changes the resting fill and outline.
        bg.addState(new int[] { android.R.attr.state_pressed }, rounded(0xCC3D6FD6, 0xFFFFFFFF));
        bg.addState(new int[] { android.R.attr.state_focused }, rounded(0xB0284C9C, 0xFFFFFFFF));
        bg.addState(new int[] {}, rounded(selected ? 0xCC284C9C : 0x70101828,
                selected ? 0xFFFFFFFF : 0x50FFFFFF));
        t.setBackground(bg);
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.bottomMargin = dp(6);
        if (row.getChildCount() > 0) {
            lp.leftMargin = dp(6);
        }
        row.addView(t, lp);
        return t;
    }

    AlertDialog.Builder dialog() {
        // Every dialog in the launcher uses the device's default alert theme.
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /**
     * Same pressed and focused looks as a tab, over a lighter resting fill. The entry with the
     * empty state set comes last because it matches everything.
     */
    private StateListDrawable states() {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, rounded(0xCC3D6FD6, 0xFFFFFFFF));
        bg.addState(new int[] { android.R.attr.state_focused }, rounded(0xB0284C9C, 0xFFFFFFFF));
        bg.addState(new int[] {}, rounded(0x80101828, 0x60FFFFFF));
        return bg;
    }

    /**
     * Each call makes a new drawable with 14 dp corners and a 1 dp outline.
     */
    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), stroke);
        return d;
    }

    // --- settings ---

    /** True when the ROM header's game code matches the given Europe game code. */
    static boolean isEuropeRom(File filesDir, String romRelPath, String europeGameCode) {
        // The length check guarantees that charAt(0) to charAt(3) below are valid; a null or
        // wrong-length code simply means "not Europe".
        if (europeGameCode == null || europeGameCode.length() != 4) return false;
        File f = new File(filesDir, romRelPath);
        // Fewer than 16 bytes cannot hold the game-code field.
        if (!f.isFile() || f.length() < 0x10) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] hdr = new byte[0x10];
            // A short read counts as "not Europe". Java bytes are signed, so a header byte above
            // 0x7F never equals a char; only ASCII codes can match.
            if (in.read(hdr) != hdr.length) return false;
            // Game code at 0x0C (4 ASCII bytes).
            return hdr[0xC] == europeGameCode.charAt(0) && hdr[0xD] == europeGameCode.charAt(1)
                    && hdr[0xE] == europeGameCode.charAt(2) && hdr[0xF] == europeGameCode.charAt(3);
        } catch (IOException e) {
            // An unreadable ROM falls back to the USA language list.
            return false;
        }
    }

    /**
     * An unknown code gives 0, the "auto" slot. For example, "de" saved earlier but looked up in
     * the USA values shows as Auto.
     */
    private static int langIndex(String[] values, String code) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(code)) return i;
        }
        return 0;
    }

    /**
     * Builds a one-line description of the display prefs. The scale is clamped to 1–4 (a stored 7
     * shows as 4×) and only appears with GPU rendering. For example, GPU, scale 2 and smooth give
     * "GPU · 2× · smooth · sideways". gpuDefault should match what settings() is given, or the two
     * will disagree about the renderer.
     */
    static String summary(SharedPreferences p, boolean gpuDefault) {
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        StringBuilder b = new StringBuilder(gpu ? "GPU" : "Software");
        if (gpu) {
            b.append(" · ").append(Math.max(1, Math.min(4, p.getInt("scale", 2)))).append("×");
        }
        if (p.getBoolean("smooth", false)) b.append(" · smooth");
        if (p.getBoolean("hd_text", false)) b.append(" · HD text");
        if (p.getBoolean("stretch", false)) b.append(" · stretched");
        b.append(p.getBoolean("portrait", false) ? " · upright" : " · sideways");
        String lang = p.getString("language", "auto");
        // The language code is shown in capitals, for example "fr" as "FR"; "auto" adds nothing.
        if (!"auto".equals(lang)) b.append(" · ").append(lang.toUpperCase(Locale.US));
        return b.toString();
    }

    // --- controls remapping ---

    /** Real-DS button names. */
    private static final String[] DS_BTN_NAMES = { "DS A", "DS B", "DS X", "DS Y", "DS L", "DS R",
            "DS Start", "DS Select", "DS Up", "DS Down", "DS Left", "DS Right" };
    /** Stable controller-button ids. */
    private static final String[] PAD_IDS = { "south", "east", "west", "north", "lb", "rb", "start",
            "back", "up", "down", "left", "right" };
    /**
     * Shares its indexes with PAD_IDS; padIndexOf's result indexes both arrays.
     */
    private static final String[] PAD_LABELS = { "Bottom (A on Xbox / B on Nintendo)",
            "Right (B on Xbox / A on Nintendo)", "Left (X on Xbox / Y on Nintendo)",
            "Top (Y on Xbox / X on Nintendo)", "LB / L1", "RB / R1", "Start / Menu", "Select / Back",
            "D-pad Up", "D-pad Down", "D-pad Left", "D-pad Right" };
    // Preset layouts, aligned with DS_BTN_NAMES. "Xbox" is also the default.
    private static final String[] PAD_XBOX = { "south", "east", "west", "north", "lb", "rb", "start",
            "back", "up", "down", "left", "right" };
    /**
     * Same as the Xbox preset except for the face buttons: DS A reads east, B reads south, X reads
     * north and Y reads west.
     */
    private static final String[] PAD_NINTENDO = { "east", "south", "north", "west", "lb", "rb", "start",
            "back", "up", "down", "left", "right" };

    /** Index of a pad id in PAD_IDS, or -1. */
    private static int padIndexOf(String id) {
        // A linear search over the twelve ids. A null or unknown id returns -1, because
        // equals(null) is false.
        for (int i = 0; i < PAD_IDS.length; i++) {
            if (PAD_IDS[i].equals(id)) return i;
        }
        return -1;
    }

    /**
     * A controller silhouette: shoulders on top, face buttons, d-pad and sticks
     * on the body. {@code activePad} highlights that pad button in the game's
     * accent color.
     */
    final class ControllerDiagramView extends View {
        /**
         * One Paint is shared by every shape, and each draw sets its colour first.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Compared with the id passed to each drawPart; a value that matches no part leaves
         * nothing highlighted.
         */
        String activePad = "south";
        /**
         * An inner class, so it reaches the outer activity, dp and cfg.
         */
        ControllerDiagramView() { super(activity); }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes whatever width the parent offers, but always a fixed 156 dp height whatever
            // the spec allows.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), dp(156));
        }

        private void drawPart(Canvas c, float cx, float cy, float s, float rx, float ry,
                float rw, float rh, float rad, String id) {
            boolean hi = id.equals(activePad);
            // Offsets are in design units from the centre, scaled by s. At s = 1, the south button
            // covers cx+68 to cx+88 and cy-14 to cy+6.
            RectF r = new RectF(cx + rx * s, cy + ry * s, cx + (rx + rw) * s, cy + (ry + rh) * s);
            // The accent is read at draw time, so invalidate() is enough to show a new highlight.
            paint.setColor(hi ? cfg.accentColor : 0xFF263144);
            c.drawRoundRect(r, rad * s, rad * s, paint);
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float cx = w * 0.5f, cy = h * 0.52f;
            // The drawing is laid out in a 320 × 210 unit space, and taking the smaller ratio
            // keeps all of it inside the view. For example, a 1000 × 429 px view gives min(3.125,
            // 2.04) = 2.04.
            float s = Math.min(w / 320f, h / 210f);     // design units -> px
            // Shoulders, above the body.
            drawPart(c, cx, cy, s, -116, -92, 64, 18, 7, "lb");
            drawPart(c, cx, cy, s, 52, -92, 64, 18, 7, "rb");
            // Outline, then body; two grips dip below each side.
            paint.setColor(0xFF374151);
            // These outline shapes are two units larger on every side than the body shapes drawn
            // next, leaving a two-unit rim.
            c.drawRoundRect(new RectF(cx - s * 122, cy - 76 * s, cx + 122 * s, cy + 38 * s), 42 * s, 42 * s, paint);
            c.drawRoundRect(new RectF(cx - s * 128, cy - 28 * s, cx - 60 * s, cy + 98 * s), 30 * s, 30 * s, paint);
            c.drawRoundRect(new RectF(cx + 60 * s, cy - 28 * s, cx + 128 * s, cy + 98 * s), 30 * s, 30 * s, paint);
            paint.setColor(0xFF161E2E);
            c.drawRoundRect(new RectF(cx - s * 120, cy - 74 * s, cx + 120 * s, cy + 36 * s), 40 * s, 40 * s, paint);
            c.drawRoundRect(new RectF(cx - s * 126, cy - 26 * s, cx - 62 * s, cy + 96 * s), 28 * s, 28 * s, paint);
            c.drawRoundRect(new RectF(cx + 62 * s, cy - 26 * s, cx + 126 * s, cy + 96 * s), 28 * s, 28 * s, paint);
            // Center panel (decoration).
            paint.setColor(0xFF1E293B);
            c.drawRoundRect(new RectF(cx - s * 42, cy - 66 * s, cx + 42 * s, cy - 26 * s), s * 8, s * 8, paint);
            // Select/Start on the face.
            drawPart(c, cx, cy, s, -64, -56, 14, 20, 6, "back");
            drawPart(c, cx, cy, s, 50, -56, 14, 20, 6, "start");
            // D-pad.
            paint.setColor(0xFF263144);
            // The d-pad's centre square uses plain paint, not drawPart, so it is never
            // highlighted.
            c.drawRoundRect(new RectF(cx - 88 * s, cy - 34 * s, cx - 68 * s, cy - 14 * s), s * 4, s * 4, paint);
            drawPart(c, cx, cy, s, -87, -52, 18, 20, 4, "up");
            drawPart(c, cx, cy, s, -87, -16, 18, 20, 4, "down");
            drawPart(c, cx, cy, s, -106, -33, 20, 18, 4, "left");
            drawPart(c, cx, cy, s, -70, -33, 20, 18, 4, "right");
            // Face button diamond: north on top, west left, east right, south bottom.
            drawPart(c, cx, cy, s, 68, -54, 20, 20, 10, "north");
            drawPart(c, cx, cy, s, 48, -34, 20, 20, 10, "west");
            drawPart(c, cx, cy, s, 88, -34, 20, 20, 10, "east");
            drawPart(c, cx, cy, s, 68, -14, 20, 20, 10, "south");
            // Analog sticks.
            for (float sx : new float[] { -38, 38 }) {
                // The sticks are three concentric circles and cannot be highlighted; they only
                // illustrate the legend text.
                paint.setColor(0xFF0F1520);
                c.drawCircle(cx + sx * s, cy + 22 * s, 20 * s, paint);
                paint.setColor(0xFF2B3548);
                c.drawCircle(cx + sx * s, cy + 22 * s, 16 * s, paint);
                paint.setColor(0xFF1B2333);
                c.drawCircle(cx + sx * s, cy + 22 * s, 11 * s, paint);
            }
        }
    }

    /** Load the saved 12-slot pad map (in settings.ini) as ids; Xbox defaults fill any gaps. */
    private String[] loadPadMap() {
        // Works on a copy so edits made in controls() never change the PAD_XBOX preset.
        String[] map = java.util.Arrays.copyOf(PAD_XBOX, PAD_XBOX.length);
        File ini = new File(filesDir(), "settings.ini");
        // With no settings.ini yet, the Xbox layout is used.
        if (!ini.isFile()) return map;
        try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("pad_map=")) {
                    // substring(8) drops the eight-character "pad_map=" prefix. Only the first
                    // pad_map line is read, and entries past the twelfth are ignored.
                    String[] parts = line.substring(8).trim().split(",");
                    for (int i = 0; i < Math.min(parts.length, map.length); i++) {
                        // An unknown id leaves that slot at its default. For example,
                        // "east,south,bogus" gives slots 0 and 1 east and south, while slot 2
                        // stays "west". Duplicate ids in the file are kept as written.
                        if (padIndexOf(parts[i].trim()) >= 0) map[i] = parts[i].trim();
                    }
                    break;
                }
            }
        } catch (IOException ignored) {}
        // After a read error, the slots parsed so far are kept and the rest stay at their
        // defaults.
        return map;
    }

    /** Persist the map: rewrite settings.ini with the pad_map line replaced or appended. */
    private void savePadMap(String[] map) {
        File ini = new File(filesDir(), "settings.ini");
        File parent = ini.getParentFile();
        // Creates the directory so the write below can succeed when the game has no files yet.
        if (parent != null) parent.mkdirs();
        java.util.List<String> lines = new java.util.ArrayList<>();
        boolean wrote = false;
        StringBuilder sb = new StringBuilder("pad_map=");
        // Writes the slots comma-separated in DS_BTN_NAMES order, which is the order loadPadMap
        // reads them back.
        for (int i = 0; i < map.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(map[i]);
        }
        String padLine = sb.toString();
        if (ini.isFile()) {
            try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Every existing pad_map line is replaced, and all other lines are kept in
                    // their original order.
                    if (line.startsWith("pad_map=")) { lines.add(padLine); wrote = true; }
                    else lines.add(line);
                }
            } catch (IOException ignored) {}
        }
        // With no pad_map line found, or no file at all, the line is appended at the end.
        if (!wrote) lines.add(padLine);
        // FileOutputStream truncates the file and rewrites every line with "\n" endings. Errors
        // are swallowed, so the in-memory map stays as the user chose it.
        try (FileOutputStream out = new FileOutputStream(ini)) {
            for (String l : lines) out.write((l + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /**
     * Which controller button feeds each real-DS button. Each row opens a
     * chooser; the drawing lights up the pad button of the focused row.
     */
    void controls(Runnable back) {
        // This one array is the working map shared by every listener below, and each change is
        // written to disk at once.
        final String[] map = loadPadMap();
        ScrollView scroll = new ScrollView(activity);
        // This local root shadows the launcher's field; the layout goes into a dialog, not into
        // the backdrop FrameLayout.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));

        // Drawing of the controller, above the rows it illustrates.
        final ControllerDiagramView diagram = new ControllerDiagramView();
        diagram.activePad = map[0];
        root.addView(diagram);

        final TextView[] rowLabels = new TextView[DS_BTN_NAMES.length];
        // A one-element holder, so lambdas created before or after the assignment can share the
        // same runnable. It reads rowLabels, so it must not run until the loop below has filled
        // every slot.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            for (int i = 0; i < DS_BTN_NAMES.length; i++) {
                int padIdx = padIndexOf(map[i]);
                // An id with no known label is shown as its raw text.
                rowLabels[i].setText(DS_BTN_NAMES[i] + "  →  "
                        + (padIdx >= 0 ? PAD_LABELS[padIdx] : map[i]));
            }
        };
        // One-tap schemes for the whole pad; Reset restores the Xbox layout.
        LinearLayout presets = new LinearLayout(activity);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        presets.setPadding(0, dp(8), 0, dp(10));
        String[] pNames = { "Xbox", "Nintendo", "Reset" };
        for (int pr = 0; pr < pNames.length; pr++) {
            final int preset = pr;
            TextView btn = new TextView(activity);
            btn.setText(pNames[pr]);
            btn.setTextColor(0xFFFFFFFF);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            btn.setPadding(dp(14), dp(8), dp(14), dp(8));
            btn.setBackground(states());
            btn.setFocusable(true);
            btn.setOnClickListener(v -> {
                // Preset 1 is Nintendo; both 0 (Xbox) and 2 (Reset) copy the Xbox layout. Copying
                // into the existing array keeps the reference held by every listener valid.
                System.arraycopy(preset == 1 ? PAD_NINTENDO : PAD_XBOX, 0, map, 0, map.length);
                savePadMap(map);
                diagram.activePad = map[0];
                diagram.invalidate();
                refresh[0].run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = dp(8);
            presets.addView(btn, lp);
        }
        root.addView(presets);

        for (int d = 0; d < DS_BTN_NAMES.length; d++) {
            // A final copy of the index for the listeners to capture.
            final int dsIdx = d;
            TextView row = new TextView(activity);
            row.setTextColor(0xFFE5E7EB);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(states());
            row.setFocusable(true);
            // Light the pad button this row uses while browsing the rows.
            row.setOnFocusChangeListener((v, has) -> {
                if (has) {
                    diagram.activePad = map[dsIdx];
                    diagram.invalidate();
                }
            });
            row.setOnClickListener(v -> {
                diagram.activePad = map[dsIdx];
                diagram.invalidate();
                // An unknown id preselects the first choice.
                int cur = Math.max(0, padIndexOf(map[dsIdx]));
                dialog().setTitle("Bind " + DS_BTN_NAMES[dsIdx]).setSingleChoiceItems(PAD_LABELS, cur, (x, which) -> {
                    x.dismiss();
                    String chosen = PAD_IDS[which];
                    // A pad button already bound elsewhere takes this row's old button.
                    for (int j = 0; j < map.length; j++) {
                        // Swaps bindings. For example, with DS A on south and DS B on east,
                        // binding DS A to east sets DS B to south and then DS A to east, so no pad
                        // button ends up driving two slots.
                        if (j != dsIdx && map[j].equals(chosen)) map[j] = map[dsIdx];
                    }
                    map[dsIdx] = chosen;
                    savePadMap(map);
                    diagram.activePad = chosen;
                    diagram.invalidate();
                    refresh[0].run();
                }).setNegativeButton("Cancel", null).show();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(6);
            // Stored before refresh first runs at the end of the loop.
            rowLabels[d] = row;
            root.addView(row, lp);
        }
        refresh[0].run();

        TextView legend = new TextView(activity);
        legend.setText("Left Stick: Move · L3: Swap Screen  |  Right Stick: Stylus · R3: Blow  |  Select+Start: Menu");
        legend.setTextColor(0xFF9CA3AF);
        legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        legend.setPadding(0, dp(6), 0, dp(4));
        root.addView(legend);

        scroll.addView(root);
        // Done and cancel both run back; settings() passes a runnable that reopens the settings
        // menu.
        dialog().setTitle("Controls").setView(scroll).setPositiveButton("Done", (x, w) -> back.run())
                .setOnCancelListener(x -> back.run()).show();
    }

    void developer(SharedPreferences p, Runnable back) {
        String[] items = { "Performance log (frame timing in the log, for slowdown reports)",
                "Dev menu (test state library and warp menu)" };
        // Index 0 toggles perf_log and index 1 toggles dev. Each tick is saved at once, and no
        // changed callback runs.
        boolean[] on = { p.getBoolean("perf_log", false), p.getBoolean("dev", false) };
        dialog().setTitle("Developer (testing only)")
                .setMultiChoiceItems(items, on, (x, which, checked) ->
                        p.edit().putBoolean(which == 0 ? "perf_log" : "dev", checked).apply())
                .setPositiveButton("Done", (x, w) -> back.run())
                .setOnCancelListener(x -> back.run()).show();
    }

    /**
     * Rebuilds the menu from the prefs on every open, so its labels always reflect the stored
     * values. Most choices save a pref, call changed and reopen the menu.
     */
    void settings(SharedPreferences p, boolean gpuDefault, Runnable changed) {
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        // Clamped to 1–4 in the same way as summary().
        int scale = Math.max(1, Math.min(4, p.getInt("scale", 2)));
        // The ROM header is read again each time the menu opens, so the language list always
        // follows the current ROM.
        boolean eur = isEuropeRom(filesDir(), cfg.romRelPath, cfg.europeGameCode);
        String[] langValues = eur ? EUR_LANG_VALUES : USA_LANG_VALUES;
        String[] langLabels = eur ? EUR_LANG_LABELS : USA_LANG_LABELS;
        int lang = langIndex(langValues, p.getString("language", "auto"));
        // Positions 0 to 9 match the switch cases below; row 9 exists only when a custom backdrop
        // is set.
        String[] items = {
                "Renderer: " + (gpu ? "GPU" : "Software"),
                "Resolution: " + scale + "×" + (gpu ? "" : " (GPU only)"),
                "Language: " + langLabels[lang],
                (p.getBoolean("smooth", false) ? "✓ " : "   ") + "Smooth picture",
                (p.getBoolean("hd_text", false) ? "✓ " : "   ") + "HD dialogue text",
                (p.getBoolean("stretch", false) ? "✓ " : "   ") + "Stretch to fill the screen",
                (p.getBoolean("portrait", false) ? "✓ " : "   ") + "Hold the phone upright (both screens stacked)",
                UpdateCheck.supported(cfg)
                        ? (UpdateCheck.enabled(cfg, p) ? "✓ " : "   ") + "Check GitHub for app updates"
                        : "   App updates: not for this build (made on a PC)",
                "Choose background image…",
                hasCustomBackground() ? "Use the game's cover again" : null,
        };
        // Drops the empty "Use the game's cover again" slot when there is no custom backdrop,
        // leaving nine rows.
        String[] shown = items.length == 10 && items[9] == null
                ? java.util.Arrays.copyOf(items, 9) : items;
        // With a second display found, a row chooses what it shows.
        String secondFound = DualDisplay.found(activity);
        // The dual-screen row goes right after the base rows, at index 9 or 10; -1 never matches a
        // tapped index.
        final int dualItem = secondFound != null ? shown.length : -1;
        if (secondFound != null) {
            String[] grown = java.util.Arrays.copyOf(shown, shown.length + 1);
            grown[grown.length - 1] = "Dual screen: "
                    + (!DualDisplay.enabled(p) ? "off"
                            : DualDisplay.shows(p) == 1 ? "top screen on the second display"
                                    : "touch screen on the second display");
            shown = grown;
        }
        // The controller remap and the developer options always come last.
        final int controlsItem = shown.length;
        // For example, with no custom backdrop and a second display, dual is 9, controls 10 and
        // developer 11. These are checked before the switch, so they never reach its cases with
        // the same numbers.
        final int devItem = shown.length + 1;
        String[] menu = java.util.Arrays.copyOf(shown, shown.length + 2);
        menu[controlsItem] = "Controls…";
        menu[devItem] = "Developer options…";
        dialog().setTitle("Settings").setItems(menu, (d, w) -> {
            if (w == controlsItem) {
                controls(() -> settings(p, gpuDefault, changed));
                return;
            }
            if (w == devItem) {
                developer(p, () -> settings(p, gpuDefault, changed));
                return;
            }
            if (w == dualItem) {
                String[] modes = { "Off (one screen)",
                        "Touch screen on the second display (AYN Thor)",
                        "Top screen on the second display" };
                // Off maps to choice 0. shows == 1 (top screen) maps to choice 2, and anything
                // else maps to choice 1.
                int current = !DualDisplay.enabled(p) ? 0
                        : DualDisplay.shows(p) == 1 ? 2 : 1;
                dialog().setTitle("Dual screen (" + secondFound + ")")
                        .setSingleChoiceItems(modes, current, (x, which) -> {
                            x.dismiss();
                            // Choice 2 stores second_shows = 1 and choice 1 stores 0. Off leaves
                            // second_shows as it was, so turning dual mode back on restores the
                            // earlier choice.
                            SharedPreferences.Editor e = p.edit().putBoolean("dual_screen", which != 0);
                            if (which != 0) {
                                e.putInt("second_shows", which == 2 ? 1 : 0);
                            }
                            e.apply();
                            changed.run();
                            settings(p, gpuDefault, changed);
                        })
                        .setNegativeButton("Back", null).show();
                return;
            }
            switch (w) {
                // Flips the renderer relative to the value read when the menu was built.
                case 0: p.edit().putBoolean("gpu", !gpu).apply(); break;
                case 1:
                    String[] scales = { "1× (DS original)", "2×", "3×", "4×" };
                    // Scales 1–4 map to choices 0–3, so the stored value is which + 1.
                    dialog().setTitle("Resolution").setSingleChoiceItems(scales, scale - 1, (x, which) -> {
                        x.dismiss();
                        p.edit().putInt("scale", which + 1).apply();
                        changed.run();
                        settings(p, gpuDefault, changed);
                    }).setNegativeButton("Back", null).show();
                    return;
                case 2:
                    dialog().setTitle("Language").setSingleChoiceItems(langLabels, lang, (x, which) -> {
                        x.dismiss();
                        // Stores the language code from the active value set, not the label shown.
                        p.edit().putString("language", langValues[which]).apply();
                        changed.run();
                        settings(p, gpuDefault, changed);
                    }).setNegativeButton("Back", null).show();
                    return;
                case 3: p.edit().putBoolean("smooth", !p.getBoolean("smooth", false)).apply(); break;
                case 4: p.edit().putBoolean("hd_text", !p.getBoolean("hd_text", false)).apply(); break;
                case 5: p.edit().putBoolean("stretch", !p.getBoolean("stretch", false)).apply(); break;
                case 6: p.edit().putBoolean("portrait", !p.getBoolean("portrait", false)).apply(); break;
                case 7:
                    // On a build without update support the row does nothing, and the menu,
                    // already closed by the tap, is not reopened.
                    if (!UpdateCheck.supported(cfg)) return;
                    p.edit().putBoolean("update_check",
                            !UpdateCheck.enabled(cfg, p)).apply();
                    break;
                // The picked image arrives later through the activity's result handling, so the
                // menu is not reopened here.
                case 8: pickBackground(); return;
                case 9: clearBackground(); changed.run(); return;
                default: return;
            }
            // Toggle rows fall through to here: notify the caller, then reopen with fresh labels.
            changed.run();
            settings(p, gpuDefault, changed);
        }).setNegativeButton("Done", null).show();
    }

    // --- backdrop ---

    boolean hasCustomBackground() {
        return new File(filesDir(), BG_FILE).isFile();
    }

    void clearBackground() {
        // The result of delete is ignored; a missing file leaves nothing to remove.
        new File(filesDir(), BG_FILE).delete();
    }

    /** Request code for the background file picker, routed to {@link #importBackground}. */
    static final int REQUEST_BACKGROUND = 41;

    void pickBackground() {
        // Opens the system picker for openable images. The activity must pass the result Uri to
        // importBackground when the request code is REQUEST_BACKGROUND.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            activity.startActivityForResult(i, REQUEST_BACKGROUND);
        } catch (Exception e) {
            // Catching Exception covers devices with no activity that can handle the picker
            // intent.
            dialog().setMessage("No file picker available").setPositiveButton("OK", null).show();
        }
    }

    /** Copies the picked image into app storage as the background. Returns an error message, or null. */
    String importBackground(Uri uri) {
        // Copies to a .tmp file, checks that it decodes, then renames it over BG_FILE. A failed
        // copy or a file that is not a picture therefore never replaces the current backdrop.
        File dir = filesDir();
        dir.mkdirs();
        File tmp = new File(dir, BG_FILE + ".tmp");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(tmp)) {
            // openInputStream can return null, and that case is treated as an open failure.
            if (in == null) throw new IOException("can't open the file");
            byte[] buf = new byte[64 * 1024];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // The limit is checked after each chunk is written; once the running total passes
                // 41,943,040 bytes the copy is abandoned and the temp file deleted.
                if (total > 40 * 1024 * 1024) throw new IOException("the picture is too big (over 40 MB)");
            }
        } catch (IOException e) {
            tmp.delete();
            return "Could not use that picture: " + e.getMessage();
        }
        // Decoding here only validates the file; the bitmap itself is discarded.
        if (decode(tmp) == null) {
            tmp.delete();
            return "That file isn't a picture this phone can read.";
        }
        tmp.renameTo(new File(dir, BG_FILE));
        return null;
    }

    /** Decodes a background image, downsampled to about the screen's size. */
    private Bitmap decode(File f) {
        if (!f.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only pass reads the image size without allocating pixels; a file that is not an
        // image leaves outWidth at -1.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // The longer side of the screen in pixels.
        int screen = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // The sample size doubles only while another halving would still leave the longest side at
        // least the screen size, so the decoded image is never smaller than the screen. For
        // example, with a 2400 px screen, a 4000 px image keeps sample 1, and an 8000 px image
        // gets 2 and decodes at 4000 px.
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= screen) sample *= 2;
        // A fresh Options object clears inJustDecodeBounds so the second pass decodes the pixels.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /**
     * Tries the custom image first, then the resume screenshot, then the launcher_cover drawable
     * looked up by name; getIdentifier returns 0 when that drawable is absent.
     */
    private Bitmap background() {
        File dir = filesDir();
        Bitmap b = decode(new File(dir, BG_FILE));
        if (b != null) return b;
        // Then the resume point's screenshot, then the packaged cover.
        b = decode(new File(dir, "states/resume.png"));
        if (b != null) return b;
        int id = activity.getResources().getIdentifier("launcher_cover", "drawable",
                activity.getPackageName());
        return id != 0 ? BitmapFactory.decodeResource(activity.getResources(), id) : null;
    }

    /**
     * True when the picture shows as a card over a blurred copy: a wide custom
     * image, or the packaged cover when there is no resume screenshot.
     */
    private boolean isCover(Bitmap pic) {
        if (hasCustomBackground()) {
            // A custom image is shown as a card only when it is at least 1.2 times as wide as it
            // is tall. For example, 1920 × 1080 qualifies (1296 ≤ 1920), but 1200 × 1080 does not.
            return pic.getWidth() >= pic.getHeight() * 1.2f;
        }
        // Without a custom image, a card is used only when there is no resume screenshot and the
        // packaged cover exists.
        return !new File(filesDir(), "states/resume.png").isFile()
                && activity.getResources().getIdentifier("launcher_cover", "drawable",
                        activity.getPackageName()) != 0;
    }

    /**
     * Backdrop = the card's picture blown up to fill and blurred, so it fills
     * the phone edge to edge with no letterbox bars. GPU blur on Android 12+,
     * downscale-blur fallback below; the card floats crisp on top.
     */
    private void addCover(Bitmap pic) {
        ImageView back = new ImageView(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up, the picture is scaled to 256 px wide and blurred by RenderEffect.
            // The max(1, …) keeps a very wide picture from giving zero height; for example, 3000 ×
            // 10 would otherwise scale to 0 rows.
            back.setImageBitmap(Bitmap.createScaledBitmap(pic, 256,
                    Math.max(1, pic.getHeight() * 256 / pic.getWidth()), true));
            back.setRenderEffect(RenderEffect.createBlurEffect(dp(18), dp(18), Shader.TileMode.CLAMP));
        } else {
            // Below API 31, the picture shrinks to 40 px wide and is then doubled four times with
            // filtering, to 640 px wide; the smoothing from the upscaling acts as the blur.
            Bitmap b = Bitmap.createScaledBitmap(pic, 40,
                    Math.max(1, pic.getHeight() * 40 / pic.getWidth()), true);
            for (int i = 0; i < 4; i++) {
                b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
            }
            back.setImageBitmap(b);
        }
        // CENTER_CROP fills the whole root, so no bars show.
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(back, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        final boolean upright = portrait();
        final int menuW = dp(MENU_WIDTH_DP);
        // The card at its native ratio; the view (and thus its shadow)
        // shrinks to it so the elevation shadow hugs the card, nothing else.
        final ImageView card = new ImageView(activity);
        card.setImageBitmap(pic);
        // FIT_XY does not distort the picture, because the layout listener always sizes the view
        // at the picture's own ratio.
        card.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(10));
        shape.setColor(0xFF000000);
        card.setBackground(shape);
        // Clipping to the background shape's outline rounds the picture's corners as well.
        card.setClipToOutline(true);
        card.setElevation(dp(24));
        // The card starts at zero size and is sized by the layout listener below.
        root.addView(card, new FrameLayout.LayoutParams(0, 0));
        // On the backdrop, which fills the root, so the listener goes with the views the next
        // begin() removes.
        back.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            // Skips layouts with no width yet, so no size is derived from an empty area.
            if (w == 0) return;
            // The free area: the top of the screen above the stacked menu, or
            // the right of the side panel on a wide screen.
            float ax = upright ? 0 : menuW, aw = upright ? w : Math.max(1, w - menuW),
                    ah = upright ? h * 0.45f : h;
            // The largest card that fits the free area at the picture's ratio.
            int ch = Math.round(Math.min((upright ? 0.80f : 0.74f) * ah,
                    0.80f * aw * pic.getHeight() / pic.getWidth()));
            // For example, on 2400 × 1080 px at density 2.75 with a 1920 × 1080 picture: aw =
            // 1190, ch = min(799.2, 535.5) rounded to 536, and cw = 952 after integer division.
            int cw = pic.getWidth() * ch / pic.getHeight();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
            // Centred in the free area. In the same example, the left edge is 1210 + 119 = 1329
            // and the top is (1080 − 536) / 2 = 272.
            int nl = Math.round(ax + (aw - cw) / 2f), nt = Math.round((ah - ch) / 2f);
            if (lp.width != cw || lp.height != ch || lp.leftMargin != nl || lp.topMargin != nt) {
                lp.width = cw; lp.height = ch; lp.leftMargin = nl; lp.topMargin = nt;
                // Posting moves the change out of the current layout pass. The relayout it
                // triggers runs this listener again, and the equality check then ends the cycle
                // because the values come out the same.
                card.post(() -> card.setLayoutParams(lp));
            }
        });
    }

    /**
     * When screenshot is true, the picture is fitted to the height; when false, it fills the free
     * area and the full height, and may run under the menu.
     */
    private void addPicture(Bitmap pic, boolean screenshot) {
        // On a wide screen the menu covers the left side; upright it covers none.
        final int menuW = portrait() ? 0 : dp(MENU_WIDTH_DP);
        // Soft dark fades over the picture's left and right edges.
        View left = new View(activity);
        View right = new View(activity);
        left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xFF000000, 0x00000000 }));
        right.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] { 0xFF000000, 0x00000000 }));
        // Recomputes the image matrix on every layout, so rotation or a resize keeps the picture
        // placed correctly.
        ImageView bg = new ImageView(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // max(1, …) keeps the free width positive when the menu strip is wider than the
                // view.
                int w = r - l, h = b - t, free = Math.max(1, w - menuW);
                // The game's screenshot fits the height; a custom image fills
                // everything not covered by the menu.
                float s = screenshot ? (float) h / pic.getHeight()
                        : Math.max((float) free / pic.getWidth(), (float) h / pic.getHeight());
                // For example, a 512 × 768 screenshot with h = 1080 gets s = 1.40625 and is drawn
                // 720 px wide. With menuW = 1210 and w = 2400, cx = 1805 and the left edge px =
                // 1445.
                float cx = menuW + free / 2f;
                Matrix m = new Matrix();
                m.setScale(s, s);
                float px = cx - pic.getWidth() * s / 2f;
                m.postTranslate(px, (h - pic.getHeight() * s) / 2f);
                setImageMatrix(m);
                // The picture's drawn bounds in view coordinates; the fades hug them.
                int imgLeft = Math.round(px);
                int imgRight = Math.round(px + pic.getWidth() * s);
                // Posted because place may change layout params, and that is not done inside this
                // layout pass.
                post(() -> {
                    // The left fade appears only when the picture starts right of x = 0; a width
                    // of 0 hides it. The right fade starts 64 dp inside the picture's right edge
                    // and is hidden when the picture reaches the view's edge.
                    place(left, imgLeft > 0 ? imgLeft : 0, imgLeft > 0 ? dp(64) : 0);
                    place(right, imgRight - dp(64), imgRight < w ? dp(64) : 0);
                });
            }
        };
        bg.setImageBitmap(pic);
        bg.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Both fades use START gravity with zero width; place positions them by left margin and
        // width.
        root.addView(left, new FrameLayout.LayoutParams(0, MATCH_PARENT, Gravity.START));
        root.addView(right, new FrameLayout.LayoutParams(0, MATCH_PARENT, Gravity.START));
    }

    /** Positions a fade strip by its left edge and width, re-laying out only when changed. */
    private static void place(View v, int left, int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Setting the params only when they differ avoids requesting a new layout each time
        // onLayout posts the same values.
        if (lp.leftMargin != left || lp.width != width) {
            lp.leftMargin = left;
            lp.width = width;
            v.setLayoutParams(lp);
        }
    }

}
