package com.lorlebex.ph;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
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
import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.UpdateCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The launcher's look: the backdrop, the menu panel and the Settings menu.
 *
 * Structure of {@link #begin}: a backdrop (a cover on a blurred copy of itself, or the picture drawn
 * across the screen), a scrim, and a scroll column that is the menu panel — bottom-anchored and full
 * width when the phone is held upright, a 440dp left panel when held sideways.
 */
final class LauncherLook {
    private static final String BG_FILE = "launcher_bg.img";
    private static final int MENU_WIDTH_DP = 440;
    /** The OPEN_DOCUMENT request code; the picked image's result lands here. */
    static final int REQUEST_BACKGROUND = 41;
    // Language choices offered for a USA ROM.
    private static final String[] USA_LANG_VALUES = {"auto", "en", "fr", "es"};
    private static final String[] USA_LANG_LABELS = {"Auto (system)", "English", "Français", "Español"};
    private static final String[] EUR_LANG_VALUES =
            {"auto", "en", "fr", "de", "it", "es"};
    private static final String[] EUR_LANG_LABELS =
            {"Auto (system)", "English", "Français", "Deutsch", "Italiano", "Español"};

    private final Activity activity;
    // Rebuilt by begin(); the activity adds it once and forgets about it.
    final FrameLayout root;

    LauncherLook(Activity activity) {
        this.activity = activity;
        this.root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
    }

    // --- basics ---

    int dp(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics()));
    }

    void hideSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // Bars swiped into view hide again on their own.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /** Gamepad A (KEYCODE_BUTTON_A) activates the focused control like a tap. */
    boolean onKey(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_BUTTON_A) return false;
        View f = activity.getCurrentFocus();
        // Both key-down and key-up are consumed so the button's default handling never runs. Only
        // the release clicks, which gives one click per press.
        if (f != null && e.getAction() == KeyEvent.ACTION_UP) f.performClick();
        return true;
    }

    private boolean portrait() {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // A square display counts as sideways.
        return m.heightPixels > m.widthPixels;
    }

    // --- layout building blocks ---

    /** Rebuilds {@link #root} for a new screen and returns the panel column to fill in. */
    LinearLayout begin(String title, String subtitle, Drawable fallbackArt) {
        root.removeAllViews();
        Bitmap pic = background();
        if (pic != null && isCover(pic)) addCover(pic);
        else if (pic != null) addPicture(pic, !hasCustomBackground());
        else if (fallbackArt != null) {
            View art = new View(activity);
            art.setBackground(fallbackArt);
            root.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        boolean upright = portrait();
        // Scrim: the picture fades to black along its reading direction so the labels always read.
        View scrim = new View(activity);
        // GradientDrawable puts the first colour at the start of the orientation, so the darkest
        // end lies under the panel: bottom when upright, left when sideways.
        scrim.setBackground(new GradientDrawable(upright ? GradientDrawable.Orientation.BOTTOM_TOP
                : GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF0000000, 0xB0000000, 0x30000000}));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The scroll column doubles as the menu panel: upright it runs full width with the content
        // bottom-aligned; sideways the whole column is the 440dp panel.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(upright ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        if (upright) column.setPadding(dp(24), dp(24), dp(24), dp(40));
        else column.setPadding(dp(56), dp(24), dp(24), dp(24));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(column);
        // Capped at the screen width so the panel never exceeds a narrow sideways screen.
        int width = upright ? MATCH_PARENT : Math.min(dp(MENU_WIDTH_DP), activity.getResources().getDisplayMetrics().widthPixels);
        root.addView(scroll, new FrameLayout.LayoutParams(width, MATCH_PARENT, Gravity.START));
        // Version watermark, bottom-right corner — visible on every screen.
        TextView version = text("v0.2.0 (f2587c0)",
                11, 0x99FFFFFF, false);
        FrameLayout.LayoutParams vlp =
                new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);
        vlp.setMargins(0, 0, dp(16), dp(10));
        root.addView(version, vlp);
        column.addView(text(title, 28, Color.WHITE, true));
        TextView sub = text(subtitle, 14, 0xFFB8C7E0, false);
        sub.setPadding(0, dp(2), 0, dp(16));
        column.addView(sub);
        return column;
    }

    TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }

    TextView note(LinearLayout column, String s) {
        TextView t = text(s, 12, 0xFF9FB0CC, false);
        column.addView(t);
        return t;
    }

    /** A panel button: a rounded fill with a bold white label and an optional detail line, filling the panel width. */
    View button(LinearLayout parent, String label, String detail, Runnable click) {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        b.addView(text(label, 19, Color.WHITE, true));
        if (detail != null) b.addView(text(detail, 13, 0xFFC8D2E6, false));
        b.setBackground(states());
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        parent.addView(b, lp);
        return b;
    }

    /** A horizontal strip of equal-weight {@link #small} cells, added to the panel as one line. */
    LinearLayout row(LinearLayout column) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        column.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /** A compact panel button: equal-width cell in a {@link #row}, centred bold label. */
    View small(LinearLayout row, String label, Runnable click) {
        TextView t = text(label, 15, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(6), dp(10), dp(6), dp(10));
        t.setBackground(states());
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(v -> click.run());
        // Width 0 with weight 1 splits the row evenly among the cells.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.bottomMargin = dp(8);
        // Only cells after the first get a left gap, so the row stays flush with the panel edges.
        if (row.getChildCount() > 0) lp.leftMargin = dp(8);
        row.addView(t, lp);
        return t;
    }

    /** A themed dialog: same dark look also on the picker/message boxes opened from the panel. */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    private StateListDrawable states() {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, rounded(0xCC3D6FD6, Color.WHITE));
        bg.addState(new int[]{android.R.attr.state_focused}, rounded(0xB0284C9C, Color.WHITE));
        // The empty state set matches any state and must stay last, because the first matching
        // entry wins. Pressed is listed before focused so a focused button shows the pressed look
        // while held.
        bg.addState(new int[]{}, rounded(0x80101828, 0x60FFFFFF));
        return bg;
    }

    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(14));
        d.setStroke(dp(1), stroke);
        return d;
    }

    // --- language menu ---

    /**
     * True when the ROM in {@code files/rom} carries the European game code AZEP in its header
     * (offset 12). An unreadable or absent ROM counts as USA.
     */
    static boolean isEuropeRom(File filesDir) {
        File f = new File(filesDir, "rom/azee.nds");
        // The header needs at least 16 bytes to reach the four-character code at offsets 12 to 15.
        if (!f.isFile() || f.length() < 16) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] hdr = new byte[16];
            // A short read is treated like a missing ROM, that is, as USA.
            if (in.read(hdr) != 16) return false;
            return hdr[12] == 'A' && hdr[13] == 'Z' && hdr[14] == 'E' && hdr[15] == 'P';
        } catch (IOException e) {
            return false;
        }
    }

    private static int langIndex(String[] values, String code) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(code)) return i;
        // An unknown or missing code shows as index 0, "Auto (system)". For example, a stored "de"
        // under a USA ROM is displayed as Auto, but the stored value stays "de" until a language
        // is chosen.
        return 0;
    }

    /** One line describing the current options, shown under the Settings button. */
    static String summary(SharedPreferences p, boolean gpuDefault) {
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        StringBuilder b = new StringBuilder(gpu ? "GPU" : "Software");
        // A stored scale outside 1 to 4 is shown clamped, for example 7 shows as 4×.
        if (gpu) b.append(" · ").append(Math.max(1, Math.min(4, p.getInt("scale", 2)))).append("×");
        if (p.getBoolean("smooth", false)) b.append(" · smooth");
        if (p.getBoolean("hd_text", false)) b.append(" · HD text");
        if (p.getBoolean("stretch", false)) b.append(" · stretched");
        if (p.getBoolean("portrait", false)) b.append(" · upright");
        else b.append(" · sideways");
        String lang = p.getString("language", "auto");
        // Locale.US keeps the upper-casing independent of the device language.
        if (!"auto".equals(lang)) b.append(" · ").append(lang.toUpperCase(Locale.US));
        return b.toString();
    }

    /**
     * The Settings menu; selecting a toggle flips it and reopens the menu so several can be flipped
     * in a row. {@code changed} fires after every change.
     */
    void settings(SharedPreferences p, boolean gpuDefault, Runnable changed) {
        boolean gpu = p.getBoolean("gpu", gpuDefault);
        // Clamped to 1 to 4 so that scale - 1 is a valid index 0 to 3 into the resolution choices.
        int scale = Math.max(1, Math.min(4, p.getInt("scale", 2)));
        // A European ROM also offers German and Italian.
        boolean eur = isEuropeRom(activity.getFilesDir());
        String[] langValues = eur ? EUR_LANG_VALUES : USA_LANG_VALUES;
        String[] langLabels = eur ? EUR_LANG_LABELS : USA_LANG_LABELS;
        int lang = langIndex(langValues, p.getString("language", "auto"));
        String[] items = {
            "Renderer: " + (gpu ? "GPU" : "Software"),
            "Resolution: " + scale + "×" + (gpu ? "" : " (GPU only)"),
            "Language: " + langLabels[lang],
            (p.getBoolean("smooth", false) ? "✓ " : "   ") + "Smooth picture",
            (p.getBoolean("hd_text", false) ? "✓ " : "   ") + "HD dialogue text",
            (p.getBoolean("stretch", false) ? "✓ " : "   ") + "Stretch to fill the screen",
            (p.getBoolean("portrait", false) ? "✓ " : "   ") + "Hold the phone upright (both screens stacked)",
            UpdateCheck.supported(GameConfig.of(activity))
                    ? ((UpdateCheck.enabled(GameConfig.of(activity), p) ? "✓ " : "   ") + "Check GitHub for app updates")
                    : "   App updates: not for this build (made on a PC)",
            "Choose background image…",
            hasCustomBackground() ? "Use the game's cover again" : null,
        };
        // The last row is null without a custom background. Cutting it keeps 9 rows whose indexes
        // still match cases 0 to 8.
        String[] shown = items[9] != null ? items : Arrays.copyOf(items, 9);
        dialog().setTitle("Settings")
                .setItems(shown, (d, which) -> {
                    switch (which) {
                        case 0: p.edit().putBoolean("gpu", !gpu).apply(); break;
                        case 1: {
                            String[] labels = {"1× (DS original)", "2×", "3×", "4×"};
                            // A single-choice list does not close itself, so the listener
                            // dismisses it, applies the change and reopens Settings. "Back" closes
                            // it without reopening anything.
                            dialog().setTitle("Resolution").setSingleChoiceItems(labels, scale - 1, (dd, i) -> {
                                        dd.dismiss();
                                        p.edit().putInt("scale", i + 1).apply();
                                        changed.run();
                                        settings(p, gpuDefault, changed);
                                    })
                                    .setNegativeButton("Back", null).show();
                            // The submenu runs changed and the reopen itself, so the shared tail
                            // below must be skipped.
                            return;
                        }
                        case 2: {
                            dialog().setTitle("Language").setSingleChoiceItems(langLabels, lang, (dd, i) -> {
                                        dd.dismiss();
                                        p.edit().putString("language", langValues[i]).apply();
                                        changed.run();
                                        settings(p, gpuDefault, changed);
                                    })
                                    .setNegativeButton("Back", null).show();
                            return;
                        }
                        case 3: p.edit().putBoolean("smooth", !p.getBoolean("smooth", false)).apply(); break;
                        case 4: p.edit().putBoolean("hd_text", !p.getBoolean("hd_text", false)).apply(); break;
                        case 5: p.edit().putBoolean("stretch", !p.getBoolean("stretch", false)).apply(); break;
                        case 6: p.edit().putBoolean("portrait", !p.getBoolean("portrait", false)).apply(); break;
                        case 7:
                            if (!UpdateCheck.supported(GameConfig.of(activity))) return; // The info row: no-op, just a label.
                            p.edit().putBoolean("update_check",
                                    !UpdateCheck.enabled(GameConfig.of(activity), p)).apply();
                            break;
                        case 8: pickBackground(); return; // An image picker opens; this dialog is gone.
                        // Settings is not reopened here, and a later menu omits this row again.
                        case 9: clearBackground(); changed.run(); return; // The row only exists when set.
                        default: return;
                    }
                    changed.run();
                    settings(p, gpuDefault, changed); // Reopen so more can be flipped.
                })
                .setNegativeButton("Done", null).show();
    }

    // --- background ---

    boolean hasCustomBackground() {
        return new File(activity.getFilesDir(), BG_FILE).isFile();
    }

    void clearBackground() {
        // The delete result is ignored, and an absent file is fine.
        new File(activity.getFilesDir(), BG_FILE).delete();
    }

    /** Hands the picking to the system document picker; the result comes back with REQUEST_BACKGROUND. */
    void pickBackground() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
            activity.startActivityForResult(i, REQUEST_BACKGROUND);
        } catch (Exception e) {
            dialog().setMessage("No file picker available")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Copies the picked image into the app's files. Returns an error message for the user, or null
     * on success.
     */
    String importBackground(Uri uri) {
        // The copy goes to a side file and only replaces the background after it decodes. A failed
        // or rejected import leaves the previous background as it was.
        File tmp = new File(activity.getFilesDir(), BG_FILE + ".tmp");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            // The output file already exists at this point, so throwing routes a null stream
            // through the same cleanup that deletes the side file.
            if (in == null) throw new IOException("can't open the file");
            byte[] buf = new byte[64 * 1024];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // The limit is checked after each write, so up to one 64 KB buffer past 40 MB
                // lands on disk before the side file is deleted.
                if ((total += n) > 40 * 1024 * 1024) throw new IOException("the picture is too big (over 40 MB)");
            }
        } catch (IOException e) {
            tmp.delete();
            return "Could not use that picture: " + e.getMessage();
        }
        // Keep only a file that decodes as a picture.
        if (decode(tmp) == null) {
            tmp.delete();
            return "That file isn't a picture this phone can read.";
        }
        tmp.renameTo(new File(activity.getFilesDir(), BG_FILE));
        return null;
    }

    /** Decodes {@code f} no larger than the screen needs, or null when it is no picture. */
    private Bitmap decode(File f) {
        if (!f.isFile()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // This pass only reads the header for width and height and allocates no pixels. A file
        // that is no picture leaves both at zero or below.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int max = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= max) sample *= 2;
        // Fresh options so this second pass decodes pixels instead of bounds only.
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    /** The chosen background, else the last in-game screenshot, else the game's cover — or null if
     * the APK shipped without it. */
    private Bitmap background() {
        Bitmap b = decode(new File(activity.getFilesDir(), BG_FILE));
        if (b != null) return b;
        b = decode(new File(activity.getFilesDir(), "states/resume.png"));
        if (b != null) return b;
        // getIdentifier returns 0 when the drawable is absent from the package.
        int id = activity.getResources().getIdentifier("launcher_cover", "drawable", activity.getPackageName());
        return id != 0 ? BitmapFactory.decodeResource(activity.getResources(), id) : null;
    }

    /** A cover design (portrait-ish art carrying its own frame) reads best framed, not stretched. */
    private boolean isCover(Bitmap pic) {
        boolean custom = hasCustomBackground();
        if (custom)
            // A user's own picture that isn't clearly wide is framed like a cover.
            return pic.getWidth() < pic.getHeight() * 1.2f;
        // This mirrors the order in background(): the cover is only drawn when there is no
        // screenshot and the drawable exists.
        return !new File(activity.getFilesDir(), "states/resume.png").isFile()
                && activity.getResources().getIdentifier("launcher_cover", "drawable", activity.getPackageName()) != 0;
    }

    /** The cover presented as a design: a blurred copy filling the screen, the art intact in a card. */
    private void addCover(Bitmap pic) {
        ImageView back = new ImageView(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Cheap blur at draw time: the RenderEffect blurs the already-downscaled copy's draw.
            back.setImageBitmap(Bitmap.createScaledBitmap(pic, 256, Math.max(1, pic.getHeight() * 256 / pic.getWidth()), true));
            back.setRenderEffect(RenderEffect.createBlurEffect(dp(18), dp(18), Shader.TileMode.CLAMP));
        } else {
            // Pre-12: blur by hand — shrink to 40px wide, then enlarge in filtered 2x steps.
            Bitmap b = Bitmap.createScaledBitmap(pic, 40, Math.max(1, pic.getHeight() * 40 / pic.getWidth()), true);
            // Four doublings take the 40px copy to 640px wide, and each filtered step smooths it
            // further.
            for (int i = 0; i < 4; i++) b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
            back.setImageBitmap(b);
        }
        back.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(back, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        boolean upright = portrait();
        int menuWidth = dp(MENU_WIDTH_DP);
        ImageView card = new ImageView(activity);
        card.setImageBitmap(pic);
        card.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(10));
        shape.setColor(Color.BLACK);
        card.setBackground(shape);
        card.setClipToOutline(true);
        card.setElevation(dp(24));
        // The card starts at zero size and is sized by the layout listener once the root has
        // dimensions.
        root.addView(card, new FrameLayout.LayoutParams(0, 0));
        // On the backdrop, which fills the root, so the listener goes with the views the next
        // begin() removes.
        back.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w = r - l, h = b - t;
            // The backdrop has no size before its first layout.
            if (w == 0) return;
            // Upright: the art takes the upper space above the docked panel; sideways: the strip
            // right of the 440dp panel.
            float fx = upright ? 0 : menuWidth;
            float fw = upright ? w : Math.max(1, w - menuWidth);
            float fh = upright ? h * 0.45f : h;
            // For example, with a 1080px-high screen, a 1190px strip right of the panel and a
            // 600x900 cover: ch = min(1080·0.74 = 799, 1190·0.8·1.5 = 1428) = 799, and cw = 532.
            // The card sits centred in the strip, 141px from the top.
            int ch = Math.round(Math.min(fh * (upright ? 0.80f : 0.74f),
                    fw * 0.80f * pic.getHeight() / pic.getWidth()));
            int cw = ch * pic.getWidth() / pic.getHeight();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
            int left = Math.round(fx + (fw - cw) / 2f), top = Math.round((fh - ch) / 2f);
            // Without this check, each setLayoutParams would trigger another layout and another
            // callback, with no end.
            if (lp.width == cw && lp.height == ch && lp.leftMargin == left && lp.topMargin == top) return;
            lp.width = cw;
            lp.height = ch;
            lp.leftMargin = left;
            lp.topMargin = top;
            // Posted because new layout params should not be applied during the layout pass that
            // reported them.
            card.post(() -> card.setLayoutParams(lp));
        });
    }

    /**
     * The picture as the whole backdrop, drawn by matrix: a screenshot scales to the full height, any
     * other picture fills the space beside the menu panel; both are centred in that space. Black
     * fades sit at the picture's left and right edges. The matrix is set at layout, once the size is
     * known.
     */
    @SuppressLint("ViewConstructor")
    private void addPicture(Bitmap pic, boolean screenshot) {
        // Upright, the panel overlays the picture, so the picture centres on the whole width.
        int menuWidth = portrait() ? 0 : dp(MENU_WIDTH_DP);
        View left = new View(activity), right = new View(activity);
        left.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.BLACK, 0x00000000}));
        right.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{Color.BLACK, 0x00000000}));
        ImageView bg = new ImageView(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                int w = r - l, h = b - t;
                float free = Math.max(1, w - menuWidth);
                float scale = screenshot
                        ? (float) h / pic.getHeight() // screenshot: fit the height
                        : Math.max(free / pic.getWidth(), (float) h / pic.getHeight());
                float targetX = menuWidth + free / 2; // the strip centre / full-screen centre
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                float x0 = targetX - pic.getWidth() * scale / 2;
                m.postTranslate(x0, (h - pic.getHeight() * scale) / 2);
                setImageMatrix(m);
                int edgeL = Math.round(x0), edgeR = Math.round(x0 + pic.getWidth() * scale);
                post(() -> { // After this pass: margin changes must not update layout in place.
                    // A fade is 64dp wide and appears only where that edge of the picture lies
                    // inside the screen. A zero width hides it.
                    place(left, edgeL > 0 ? edgeL : 0, edgeL > 0 ? dp(64) : 0);
                    place(right, edgeR - dp(64),
                            edgeR < w ? dp(64) : 0);
                });
            }
        };
        bg.setImageBitmap(pic);
        bg.setScaleType(ImageView.ScaleType.MATRIX);
        root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Both fades anchor at START and are positioned only by leftMargin. They stay hidden at
        // width 0 until the first layout.
        root.addView(left, new FrameLayout.LayoutParams(0, MATCH_PARENT, Gravity.START));
        root.addView(right, new FrameLayout.LayoutParams(0, MATCH_PARENT, Gravity.START));
    }

    /** Moves and sizes a fade strip; a zero width hides it. */
    private static void place(View v, int left, int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        // Returning early stops the same layout loop as in addCover.
        if (lp.leftMargin == left && lp.width == width) return;
        lp.leftMargin = left;
        lp.width = width;
        v.setLayoutParams(lp);
    }
}
