/*
 * Draws the game's on-screen controls and turns touches into a button bitmask, a stick position
 * and tool actions, all passed on through PhInput's native calls. Every touch goes through
 * onTouchEvent. While editing it goes to editTouch; otherwise mapTouch gets the first claim, and
 * anything left goes to press, move and release. Those keep the per-pointer fingers and dpadBits
 * maps up to date, and send ORs them together and forwards the result only when it changes.
 * Control positions are worked out again on every draw from the view size: defaults come from
 * fractional insets times unit(), and moved controls from fractions of the view height that
 * loadLayout and saveLayout keep in SharedPreferences, per orientation. A self-rescheduling
 * Runnable, started on attach and removed on detach, reads the map state from the native side.
 */
package com.lorlebex.ph;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch controls, drawn as one custom view.
 *
 * Multi touch: every live finger is remembered by its pointer id, with the control it is holding and
 * the d-pad direction it points at, so holding Up and Right at once works, and the set of held
 * buttons is rebuilt from the whole list and sent on every change.
 *
 * Layout: portrait puts the controls in the area below the screens; landscape puts them in the side
 * rails. Portrait and landscape keep their own saved positions.
 *
 * Customising: while editing, tap a control to choose it, drag it to move it, or use Smaller, Bigger
 * and Hide / show in the bar.
 */
public final class DsPad extends View {

    /**
     * Name of the SharedPreferences file holding every setting here: opacity, size, stick mode,
     * group switches and the per-orientation layouts. It is package-visible so other classes can
     * open the same file.
     */
    static final String PREFS = "ph_pad";

    /**
     * The kind decides drawing and touch handling: buttons and shoulders add their bits while
     * held, the d-pad adds direction bits or drives the stick, tools run an action on press, and
     * the map is a rectangle rather than a circle.
     */
    private static final int KIND_BUTTON = 0;
    private static final int KIND_DPAD = 1;
    private static final int KIND_SHOULDER = 2;
    private static final int KIND_TOOL = 3;
    private static final int KIND_MAP = 4;

    /**
     * Values for Control.tool; controls that are not tools are built with 0, which matches none of
     * these.
     */
    private static final int TOOL_MENU = 1;
    private static final int TOOL_MIC = 2;
    private static final int TOOL_LID = 3;
    private static final int TOOL_TOP = 4;
    private static final int TOOL_ROTATE = 5;
    private static final int TOOL_MAP = 7;

    private static final int TOOL_MIC_SAMPLE = 6;

    /** Whether the map is hidden and how far it is shifted down, polled from the native side. */
    private int mapDy;
    private boolean mapHidden;
    /**
     * Runs every 100 ms while attached and redraws only when the native hidden flag or offset
     * differs from the last reading, so polling alone does not redraw an idle view.
     */
    private final Runnable mapPoll = new Runnable() {
        @Override
        public void run() {
            boolean h = PhInput.nativeMapHidden();
            int dy = PhInput.nativeMapOffset();
            if (h != mapHidden || dy != mapDy) {
                mapHidden = h;
                mapDy = dy;
                invalidate();
            }
            postDelayed(this, 100);
        }
    };

    /** Groups the user can switch off, with a readable name and whether they start shown. */
    static final String[][] GROUPS = {
        {"dpad", "D-pad", "1"},
        {"face", "A B X Y buttons", "1"},
        {"shoulders", "L and R", "0"},
        {"startselect", "Start and Select", "1"},
        {"mic", "Mic button", "1"},
        {"mic_sample", "Blow sample button", "1"},
        {"lid", "Lid button", "1"},
        {"top", "Top screen button", "1"},
        {"rotate", "Rotate button (portrait, both screens)", "1"},
        {"map", "Minimap (the other screen; tap it to swap)", "1"},
        {"mapbutton", "Minimap button (shows / hides it)", "1"},
    };

    /**
     * Indexed by the "opacity" preference, whose default index 1 gives 0.6; reads clamp the index
     * and cycleOpacity steps it modulo the length.
     */
    private static final float[] OPACITY = {0.85f, 0.6f, 0.4f, 0.25f};
    /**
     * Indexed by the "size" preference (default 1, so 1.0); scaleOf applies it to every control
     * except the tool buttons.
     */
    private static final float[] SIZE = {0.85f, 1f, 1.2f};

    /**
     * States of the map gesture in mapTouch; MAP_PINCH, declared further down, is 3.
     */
    private static final int MAP_IDLE = 0;
    private static final int MAP_PRESS = 1; // finger down, waiting on whether it is a tap or a long press
    private static final int MAP_DRAG = 2;  // moving

    /**
     * Toolbar labels, drawn in this order by drawToolbar and matched by index in tool(int);
     * indices 0 to 2 need a chosen control.
     */
    private static final String[] TOOLS = {"Smaller", "Bigger", "Hide / show", "Reset all", "Done"};

    /**
     * The touch radius is 25% larger than the drawn one, so a radius of 40 px accepts touches up
     * to 50 px from the centre.
     */
    private static final float HIT_GROW = 1.25f;

    /**
     * The side says which edge a control's inset is measured from; RIGHT insets are mirrored from
     * the right edge.
     */
    private static final int LEFT = -1, RIGHT = 1;

    /**
     * x is an inset and r a radius, both in units of unit(); y is a fraction of the control area's
     * height. mx and my are the user's position as fractions of the view height, measured from the
     * mSide edge, and mScale multiplies the size; these apply only while moved is true. hidden is
     * per control and per orientation.
     */
    private static final class Control {
        final int kind, bits, tool;
        final String id, label, group;
        final int side;
        final float x, y, r;
        float mx, my, mScale = 1f;
        int mSide;
        boolean moved, hidden;

        Control(int kind, int bits, int tool, String id, String label, String group,
                int side, float x, float y, float r) {
            this.kind = kind; this.bits = bits; this.tool = tool;
            this.id = id; this.label = label; this.group = group;
            this.side = side; this.x = x; this.y = y; this.r = r;
        }
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final List<Control> controls = new ArrayList<>();

    /**
     * Pointer id to the control that finger holds. The mic and blow tools are stored too, so that
     * lifting the finger turns them off.
     */
    private final SparseArray<Control> fingers = new SparseArray<>();
    /**
     * Pointer id to the direction bits of each finger on the d-pad in button mode, combined in
     * send and drawDpad.
     */
    private final SparseArray<Integer> dpadBits = new SparseArray<>();
    /**
     * Last mask given to nativeSetButtons; -1 makes the first send push even an empty mask.
     */
    private int sentButtons = -1;

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * selected is the control the editor acts on. The flags below record the state last sent for
     * the lid, mic, blow and top screen.
     */
    private boolean editing;
    private Control selected;
    private boolean lidClosed;
    private boolean micOn, micSampleOn;
    private boolean topShown;

    /**
     * bothShown and topShown are set together by setScreen and never both true.
     */
    private boolean bothShown;
    /**
     * 0 to 2, chooses the picture width in pictureWidth.
     */
    private int wideMode;
    private boolean stickMode;
    /**
     * Knob offset in the range -1..1 on each axis, set by stickTo and drawn by drawStick.
     */
    private float knobX, knobY;
    private PhMenu menu;

    /** The orientation whose layout is currently loaded. */
    private String loadedFor;
    /**
     * Set by hideForController and cleared when a non-tool control is touched.
     */
    private boolean hiddenForController;

    /**
     * Controls are added in a fixed order that matters: controlAt keeps the earlier of two equal
     * hits, and the map is added last so it is only chosen when no other control was hit.
     */
    public DsPad(Activity activity) {
        super(activity);
        this.activity = activity;
        prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);

        // Sizes and insets are fractions of the controls unit; heights fractions of the free area.
        controls.add(new Control(KIND_DPAD, 0, 0, "dpad", "", "dpad", LEFT, 0.240f, 0.62f, 0.170f));
        controls.add(new Control(KIND_SHOULDER, PhInput.L, 0, "l", "L", "shoulders", LEFT, 0.160f, 0.30f, 0.060f));
        controls.add(new Control(KIND_BUTTON, PhInput.SELECT, 0, "select", "SELECT", "startselect", LEFT, 0.240f, 0.92f, 0.045f));
        // Tool buttons on the left.
        controls.add(new Control(KIND_TOOL, 0, TOOL_MENU, "menu", "\u2261", null, LEFT, 0.070f, 0.08f, 0.050f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_TOP, "top", "TOP", "top", LEFT, 0.190f, 0.08f, 0.050f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_ROTATE, "rotate", "\u27f3", "rotate", LEFT, 0.310f, 0.08f, 0.050f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_MAP, "mapbutton", "MAP", "mapbutton", LEFT, 0.070f, 0.19f, 0.050f));
        // The right-hand side.
        controls.add(new Control(KIND_BUTTON, PhInput.A, 0, "a", "A", "face", RIGHT, 0.100f, 0.62f, 0.065f));
        controls.add(new Control(KIND_BUTTON, PhInput.B, 0, "b", "B", "face", RIGHT, 0.240f, 0.76f, 0.065f));
        controls.add(new Control(KIND_BUTTON, PhInput.X, 0, "x", "X", "face", RIGHT, 0.240f, 0.48f, 0.065f));
        controls.add(new Control(KIND_BUTTON, PhInput.Y, 0, "y", "Y", "face", RIGHT, 0.380f, 0.62f, 0.065f));
        controls.add(new Control(KIND_SHOULDER, PhInput.R, 0, "r", "R", "shoulders", RIGHT, 0.160f, 0.30f, 0.060f));
        controls.add(new Control(KIND_BUTTON, PhInput.START, 0, "start", "START", "startselect", RIGHT, 0.240f, 0.92f, 0.045f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_MIC, "mic", "MIC", "mic", RIGHT, 0.070f, 0.08f, 0.050f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_LID, "lid", "LID", "lid", RIGHT, 0.190f, 0.08f, 0.050f));
        controls.add(new Control(KIND_TOOL, 0, TOOL_MIC_SAMPLE, "mic_sample", "BLOW", "mic_sample", RIGHT, 0.310f, 0.08f, 0.050f));
        // The minimap; its rectangle is worked out by mapRect.
        controls.add(new Control(KIND_MAP, 0, 0, "map", "MAP", "map", LEFT, 0f, 0f, 0f));

        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        edge.setStyle(Paint.Style.STROKE);
        setHapticFeedbackEnabled(true);

        // A new RectF[] holds nulls, and drawToolbar and editDown call set and contains on every
        // slot. An empty RectF contains no point, so taps miss the bar until it has been drawn.
        for (int i = 0; i < toolRects.length; i++) toolRects[i] = new RectF();

        // Only the saved flag is read here.
        stickMode = prefs.getBoolean("stick", false);
    }

    boolean stickMode() {
        return stickMode;
    }

    /** Widening mode of the picture, clamped to 0..2. */
    void setWide(int mode) {
        // For example, 5 becomes 2 and -1 becomes 0.
        wideMode = Math.max(0, Math.min(2, mode));
        invalidate();
    }

    void setStickMode(boolean on) {
        // Let go of everything first so nothing stays held across the switch.
        releaseAll();
        // Stored so the constructor restores it on the next start.
        stickMode = on;
        prefs.edit().putBoolean("stick", on).apply();
        PhInput.nativeSetStickMode(on);
        invalidate();
    }

    void setMenu(PhMenu menu) {
        this.menu = menu;
    }

    /** Whether a named group is switched on. */
    boolean groupOn(String group) {
        // Rows of GROUPS are key, readable name and default ("1" shown). The setting is read from
        // "show_" plus the key. A null group, as the menu button has, or a name not in the table
        // counts as on.
        if (group == null) return true;
        for (String[] g : GROUPS) {
            if (g[0].equals(group)) return prefs.getBoolean("show_" + group, g[2].equals("1"));
        }
        return true;
    }

    private float opacity() {
        // The clamp keeps an out-of-range stored index from reaching the array.
        int i = prefs.getInt("opacity", 1);
        return OPACITY[Math.max(0, Math.min(OPACITY.length - 1, i))];
    }

    private float sizeScale() {
        int i = prefs.getInt("size", 1);
        return SIZE[Math.max(0, Math.min(SIZE.length - 1, i))];
    }

    void setGroup(String group, boolean on) {
        prefs.edit().putBoolean("show_" + group, on).apply();
        // Switching off the lid group while the lid is closed opens it, and switching off the top
        // group while the top screen is shown returns to the touch screen, so neither state stays
        // on with no button to undo it.
        if (!on && group.equals("lid") && lidClosed) {
            lidClosed = false;
            PhInput.nativeSetLid(false);
        }
        if (!on && group.equals("top") && topShown) setScreen(PhInput.SCREEN_TOUCH);
        invalidate();
    }

    /** The screen being shown: 1 top, 2 both, 0 otherwise. */
    int screen() {
        // bothShown is checked first.
        return bothShown ? PhInput.SCREEN_BOTH : (topShown ? PhInput.SCREEN_TOP : PhInput.SCREEN_TOUCH);
    }

    void setScreen(int screen) {
        // Any value other than SCREEN_TOP or SCREEN_BOTH clears both flags and counts as the touch
        // screen.
        topShown = screen == PhInput.SCREEN_TOP;
        bothShown = screen == PhInput.SCREEN_BOTH;
        PhInput.nativeShowScreen(screen);
        invalidate();
    }

    int opacityPercent() {
        // For example, 0.6 gives 60.
        return Math.round(opacity() * 100);
    }

    void cycleOpacity() {
        // Starting from the default index 1 the cycle runs 0.6, 0.4, 0.25, 0.85 and back to 0.6.
        prefs.edit().putInt("opacity", (prefs.getInt("opacity", 1) + 1) % OPACITY.length).apply();
        invalidate();
    }

    String sizeName() {
        int s = prefs.getInt("size", 1);
        // cycleSize stores only 0 to 2; any other stored value also reads as "large".
        return s == 0 ? "small" : s == 1 ? "normal" : "large";
    }

    void cycleSize() {
        prefs.edit().putInt("size", (prefs.getInt("size", 1) + 1) % SIZE.length).apply();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A new size may switch orientation, so the layout saved for it is reloaded. Moves not yet
        // saved are dropped.
        loadLayout();
        invalidate();
    }

    private String orientation() {
        // Used inside the "lay_" and "hide_" preference keys, so each orientation keeps its own
        // entries.
        return portrait() ? "port" : "land";
    }

    private void loadLayout() {
        String orientation = orientation();
        loadedFor = orientation;
        for (Control c : controls) {
            // Each control is reset first, so one with no saved entry returns to its default place
            // and size.
            c.moved = false;
            c.mScale = 1f;
            // The menu button can never be hidden.
            c.hidden = c.tool != TOOL_MENU
                    && prefs.getBoolean("hide_" + orientation + "_" + c.id, false);
            String v = prefs.getString("lay_" + orientation + "_" + c.id, null);
            if (v == null) continue;
            // Stored as "side,mx,my,scale". An entry with the wrong number of fields is ignored. A
            // parse failure leaves moved false, so any fields already assigned are not used.
            String[] f = v.split(",");
            if (f.length != 4) continue;
            try {
                c.mSide = Integer.parseInt(f[0]) < 0 ? LEFT : RIGHT;
                c.mx = Float.parseFloat(f[1]);
                c.my = Float.parseFloat(f[2]);
                // Scale is clamped to 0.5..3 whatever was stored.
                c.mScale = Math.max(0.5f, Math.min(3f, Float.parseFloat(f[3])));
                c.moved = true;
            } catch (NumberFormatException ignored) {
                c.moved = false;
            }
        }
    }

    /**
     * Writes under the current orientation only. Unmoved controls have their entries removed, so
     * their defaults keep following the view size.
     */
    private void saveLayout() {
        String o = orientation();
        SharedPreferences.Editor ed = prefs.edit();
        for (Control c : controls) {
            String slot = o + "_" + c.id;
            if (c.moved) {
                // For example, a moved A button on the right becomes "lay_land_a" =
                // "1,0.12,0.6,1.0".
                ed.putString("lay_" + slot, (c.mSide == LEFT ? -1 : 1) + "," + c.mx + "," + c.my + "," + c.mScale);
            } else {
                ed.remove("lay_" + slot);
            }
            // Hidden state is kept per orientation, like the positions.
            if (c.hidden) ed.putBoolean("hide_" + slot, true);
            else ed.remove("hide_" + slot);
        }
        ed.apply();
    }

    /** Reload the saved layout when the orientation has changed since it was loaded. */
    private void ensureLayout() {
        // loadedFor starts null, so the first call always loads. onDraw and setEditing call this
        // before using any positions.
        if (!orientation().equals(loadedFor)) loadLayout();
    }

    /** The phone is standing up once it is markedly taller than it is wide. */
    private boolean portrait() {
        // A 1080 x 1300 view gives 1300 > 1350, which is false, so nearly square views count as
        // landscape.
        return getHeight() > getWidth() * 1.25f;
    }

    /**
     * How wide the picture is: the screen content fitted into the view, 256 units across,
     * or 342 / 448 in the widened modes.
     */
    private float pictureWidth() {
        // Fits content 192 units tall, or 384 with both screens, into the view keeping its aspect.
        // On 2400 x 1080 with one screen: min(2400/256, 1080/192) = 5.625, times 256 gives 1440.
        float h = bothShown ? 384f : 192f;
        float w = wideMode == 2 ? 448f : wideMode == 1 ? 342f : 256f;
        return Math.min(getWidth() / w, getHeight() / h) * w;
    }

    /**
     * Where the portrait controls begin: below the screens plus a small margin, which
     * shrinks when there is little room left.
     */
    private float portraitTop() {
        // Assumes the screens fill the width at 4:3, 0.75 of the width each. The gap is the
        // smaller of half the room left and 3.5% of the height, never below 0. On 1080 x 2400 with
        // one screen: screens 810, gap min(795, 84) = 84, top 894.
        float h = getHeight();
        float squareW = getWidth();
        float screens = squareW * (bothShown ? 1.5f : 0.75f);
        float gap = Math.max(0, Math.min((h - screens) / 2f, h * 0.035f));
        return gap + screens;
    }

    private float areaHeight() {
        // In portrait it is the height below the screens, but never less than 0.42 of the width,
        // so on a crowded screen the area reaches up over the screens.
        return portrait() ? Math.max(getHeight() - portraitTop(), getWidth() * 0.42f) : getHeight();
    }

    private float areaTop() {
        // The area always ends at the bottom of the view.
        return getHeight() - areaHeight();
    }

    private float areaWidth() {
        // Landscape: the rail beside the picture, but never narrower than a minimum share of the height.
        if (portrait()) return getWidth() / 2f;
        // On 2400 x 1080 with a 1440 picture: max(237.6, 480) = 480.
        return Math.max(getHeight() * 0.22f, (getWidth() - pictureWidth()) / 2f);
    }

    /** Tool buttons keep a fixed size; everything else follows the size setting. */
    private float scaleOf(Control c) {
        return c.kind == KIND_TOOL ? 1f : sizeScale();
    }

    /** The widest any control reaches, in units of the control size. */
    private float reach() {
        // Finds the largest outer edge, inset plus radius (1.8 radius for shoulders, their
        // half-width), times scale. Groups that are off and the map are skipped, and the result is
        // at least 0.30. With the defaults at normal size Y gives 0.380 + 0.065 = 0.445.
        float m = 0.30f;
        for (Control c : controls)
            if (groupOn(c.group) && c.kind != KIND_MAP)
                m = Math.max(m, (c.x + c.r * (c.kind == KIND_SHOULDER ? 1.8f : 1f)) * scaleOf(c));
        return m;
    }

    private float unit() {
        // The largest unit at which the widest control still fits the area width, capped by the
        // area height. A 480 px rail and reach 0.445 give about 1079, so Y's radius is about 70
        // px.
        return Math.min(areaHeight(), areaWidth() / reach());
    }

    private float radius(Control c) {
        // mScale applies only to moved controls; tool and editor code call moveTo first so that
        // scaling takes effect.
        return c.r * unit() * scaleOf(c) * (c.moved ? c.mScale : 1f);
    }

    private float cx(Control c) {
        if (c.kind == KIND_MAP) return mapRect(c).centerX();
        if (c.moved) {
            // A moved control keeps the same distance from its edge, in view heights, whatever the
            // width.
            float left = c.mx * getHeight();
            return c.mSide == LEFT ? left : getWidth() - left;
        }
        float inset = c.x * unit() * scaleOf(c);
        return c.side == LEFT ? inset : getWidth() - inset;
    }

    private float cy(Control c) {
        if (c.kind == KIND_MAP) return mapRect(c).centerY();
        // A moved control's my is a fraction of the whole view height; a default y is a fraction
        // of the control area below areaTop.
        return c.moved ? c.my * getHeight() : areaTop() + c.y * areaHeight();
    }

    /**
     * Where the map sits unless the user has put it somewhere: in the bottom left corner,
     * below the d-pad, pushed right past any control it would overlap.
     */
    private RectF defaultMapRect() {
        // The map is skipped in both loops; since cx and cy of the map call back into this method,
        // that skip is what keeps it from recursing.
        float h = getHeight();
        float margin = h * 0.015f;
        float top = h * 0.5f;
        for (Control c : controls) {
            // The map's top limit is set just below a visible d-pad; without one it is half the
            // height.
            if (c.kind == KIND_DPAD && visible(c)) top = cy(c) + radius(c) + margin;
        }
        // maxH may be small or negative, but the height never drops below 16% of the view height.
        // With h = 1080 the margin is 16.2 and the smallest height 172.8.
        float maxH = h - margin - top;
        float width = Math.max(areaWidth() - margin * 2f, h * 0.20f);
        float hh = Math.max(h * 0.16f, Math.min(maxH, width * 0.75f));
        float ww = hh * 4f / 3f;
        RectF r = new RectF(margin, h - margin - hh, margin + ww, h - margin);
        // Each visible control on the left half whose bounding square overlaps the rectangle
        // pushes it right, past its edge plus the margin. offsetTo with max only ever moves it
        // right.
        for (Control c : controls) {
            if (c.kind == KIND_MAP || c.kind == KIND_DPAD || !visible(c)) continue;
            float x = cx(c), y = cy(c);
            float rr = radius(c) * (c.kind == KIND_SHOULDER ? 1.8f : 1f);
            if (x - rr < r.right && x + rr > r.left && y + rr > r.top && y - rr < r.bottom && x < getWidth() / 2f) {
                r.offsetTo(Math.max(r.left, x + rr + margin), r.top);
            }
        }
        return r;
    }

    private RectF mapRect(Control c) {
        RectF d = defaultMapRect();
        if (!c.moved) return d;
        // For a moved map, mx and my give its centre and its size is the default size times
        // mScale. A 230 x 173 default at scale 1.5 becomes 345 x 259.
        float w = d.width() / 2f * c.mScale, h = d.height() / 2f * c.mScale;
        float cxp = c.mSide == LEFT ? c.mx * getHeight() : getWidth() - c.mx * getHeight();
        float cyp = c.my * getHeight();
        return new RectF(cxp - w, cyp - h, cxp + w, cyp + h);
    }

    private boolean mapShown(Control c) {
        // The map exists only in landscape with a single screen, with its group on and the control
        // not hidden.
        return !portrait() && !bothShown && groupOn(c.group) && !c.hidden;
    }

    /**
     * The map as drawn outside the editor: shifted down by the native offset. The saved
     * place stays where the user left it.
     */
    private RectF mapShownRect(Control c) {
        RectF rr = mapRect(c);
        // mapRect returns a new RectF on every call, so the offset does not change any stored
        // value.
        rr.offset(0, mapDy);
        return rr;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first poll runs 250 ms after the view is attached.
        postDelayed(mapPoll, 250);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mapPoll);
        super.onDetachedFromWindow();
    }

    /**
     * Last rectangle passed to nativeSetMap; -1 entries make the first call send even an all-zero
     * rectangle.
     */
    private final int[] sentMap = {-1, -1, -1, -1};

    /** Tell the native side where the map is, or that there is none. */
    private void sendMap() {
        // All zeros tell the native side there is no map. The rectangle sent is the unshifted
        // saved place, and mapShown ignores the native hidden flag.
        int x = 0, y = 0, w = 0, h = 0;
        for (Control c : controls) {
            if (c.kind == KIND_MAP && mapShown(c)) {
                RectF rr = mapRect(c);
                x = Math.round(rr.left);
                y = Math.round(rr.top);
                w = Math.round(rr.width());
                h = Math.round(rr.height());
            }
        }
        // Called on every draw, so the native call is made only when the rounded rectangle
        // changes.
        if (x == sentMap[0] && y == sentMap[1] && w == sentMap[2] && h == sentMap[3]) return;
        sentMap[0] = x;
        sentMap[1] = y;
        sentMap[2] = w;
        sentMap[3] = h;
        PhInput.nativeSetMap(x, y, w, h);
    }

    private void drawMap(Canvas canvas, Control c, int alpha) {
        // The editor shows the saved place with a fill and a label; in play only the outline is
        // drawn, shifted by mapDy.
        RectF rr = editing ? mapRect(c) : mapShownRect(c);
        float corner = rr.height() * 0.06f;
        if (editing) {
            fill.setColor(0xff203040);
            fill.setAlpha(alpha);
            canvas.drawRoundRect(rr, corner, corner, fill);
            text.setColor(0xffffffff);
            text.setAlpha(alpha);
            text.setTextSize(rr.height() * 0.20f);
            canvas.drawText("MAP", rr.centerX(), rr.centerY() + rr.height() * 0.07f, text);
        }
        edge.setColor(0xffffffff);
        edge.setAlpha(Math.min(255, alpha));
        edge.setStrokeWidth(Math.max(2f, getHeight() * 0.004f));
        canvas.drawRoundRect(rr, corner, corner, edge);
    }

    private boolean visible(Control c) {
        // The map also needs the native side not to report it hidden. The map button never appears
        // in portrait, where there is no map.
        if (c.kind == KIND_MAP) return mapShown(c) && !mapHidden;
        if (c.tool == TOOL_MAP && portrait()) return false;
        if (!groupOn(c.group) || c.hidden) return false;
        // While hidden for a controller only the tool buttons stay.
        return !hiddenForController || c.kind == KIND_TOOL;
    }

    private boolean shownInEditor(Control c) {
        // The editor also shows controls hidden one by one, drawn faintly so they can be chosen
        // and shown again; only controls whose group is off are left out.
        return groupOn(c.group);
    }

    private Control controlAt(float x, float y) {
        // The nearest centre within reach wins. A map hit takes a distance of MAX/2, so any round
        // control within reach would replace it.
        Control best = null;
        float bestD = Float.MAX_VALUE;
        for (Control c : controls) {
            if (editing ? !shownInEditor(c) : !visible(c)) continue;
            if (c.kind == KIND_MAP) {
                if (!portrait() && !bothShown && (editing ? mapRect(c) : mapShownRect(c)).contains(x, y) && best == null) {
                    best = c;
                    bestD = Float.MAX_VALUE / 2;
                }
                continue;
            }
            float dx = x - cx(c), dy = y - cy(c);
            float d = (float) Math.hypot(dx, dy);
            // Shoulders reach 1.6 radius times HIT_GROW, 2.0 radius in all. For r = 60 that is 120
            // px, past the drawn half-width of 108.
            float reach = radius(c) * (c.kind == KIND_SHOULDER ? 1.6f : 1f) * HIT_GROW;
            if (d <= reach && d < bestD) {
                best = c;
                bestD = d;
            }
        }
        return best;
    }

    private int dpadDirection(Control c, float x, float y) {
        float dx = x - cx(c), dy = y - cy(c), r = radius(c);
        // Inside 22% of the radius no direction is pressed.
        if (Math.hypot(dx, dy) < r * 0.22f) return 0;
        // Screen y grows downward, so a positive angle points down. Each direction covers 135
        // degrees and neighbours overlap by 45 degrees, giving the diagonals: 0 degrees is RIGHT
        // only, 30 degrees is RIGHT and DOWN, -90 degrees is UP only.
        double a = Math.toDegrees(Math.atan2(dy, dx));
        int bits = 0;
        if (a > -67.5 && a < 67.5) bits |= PhInput.RIGHT;
        if (a > 112.5 || a < -112.5) bits |= PhInput.LEFT;
        if (a > 22.5 && a < 157.5) bits |= PhInput.DOWN;
        if (a < -22.5 && a > -157.5) bits |= PhInput.UP;
        return bits;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layout must match the orientation before any position is computed; sendMap checks
        // the map rectangle on every frame.
        ensureLayout();
        sendMap();
        if (editing) canvas.drawColor(0x66000000); // dim the game while positioning

        // At 0.6 opacity, full alpha is 153. The editor uses 230, and 70 for controls hidden one
        // by one.
        int full = Math.round(opacity() * 255);
        for (Control c : controls) {
            if (editing ? !shownInEditor(c) : !visible(c)) continue;
            boolean hidden = editing && c.hidden;
            boolean pressed = isHeld(c) && !editing;
            int alpha = hidden ? 70 : (editing ? 230 : full);

            switch (c.kind) {
                case KIND_DPAD: if (stickMode) drawStick(canvas, c, alpha); else drawDpad(canvas, c, alpha); break;
                case KIND_SHOULDER: drawShoulder(canvas, c, pressed, alpha); break;
                case KIND_MAP: if (!portrait() && !bothShown) drawMap(canvas, c, alpha); break;
                default: drawRound(canvas, c, pressed, alpha); break;
            }
            // The chosen control gets a blue ring: a rectangle around the map, a circle of 1.9
            // radius around shoulders to cover their width, and 1.15 radius otherwise.
            if (editing && c == selected) {
                edge.setColor(0xff8ab4ff);
                edge.setAlpha(255);
                edge.setStrokeWidth(unit() * 0.012f);
                if (c.kind == KIND_MAP) {
                    RectF rr = new RectF(mapRect(c));
                    rr.inset(-unit() * 0.012f, -unit() * 0.012f);
                    canvas.drawRect(rr, edge);
                } else {
                    float rr = radius(c) * (c.kind == KIND_SHOULDER ? 1.9f : 1.15f);
                    canvas.drawCircle(cx(c), cy(c), rr, edge);
                }
            }
        }
        if (editing) drawToolbar(canvas);
    }

    private final RectF[] toolRects = new RectF[TOOLS.length];

    private void drawToolbar(Canvas canvas) {
        // Button height m is 8.5% of the shorter side, and each width is the text plus 0.8 m. The
        // bar is centred across the view at 40% of the height.
        float m = Math.min(getHeight(), getWidth()) * 0.085f;
        float gap = m * 0.18f;
        text.setTextSize(m * 0.40f);
        float total = 0;
        float[] widths = new float[TOOLS.length];
        for (int i = 0; i < TOOLS.length; i++) {
            widths[i] = text.measureText(TOOLS[i]) + m * 0.8f;
            total += widths[i] + (i > 0 ? gap : 0);
        }
        float x = (getWidth() - total) / 2f;
        float y = getHeight() * 0.40f;
        for (int i = 0; i < TOOLS.length; i++) {
            // The first three act on a chosen control and are greyed out without one; the
            // menu button cannot be hidden.
            boolean on = i >= 3 || (selected != null && !(i == 2 && selected.tool == TOOL_MENU));
            // toolRects are rewritten on every draw, so editDown tests taps against the bar as
            // last drawn.
            toolRects[i].set(x, y, x + widths[i], y + m);
            fill.setColor(on ? 0xe0303038 : 0x80303038);
            canvas.drawRoundRect(toolRects[i], m * 0.25f, m * 0.25f, fill);
            text.setColor(on ? 0xffffffff : 0x80ffffff);
            canvas.drawText(TOOLS[i], toolRects[i].centerX(), y + m * 0.64f, text);
            x += widths[i] + gap;
        }
        // Hint line above the bar.
        text.setTextSize(m * 0.34f);
        text.setColor(0xffffffff);
        // The hint names the layout being edited, since portrait and landscape are saved apart.
        String label = selected == null
                ? ("Tap a control to choose it, drag it to move it ("
                + (portrait() ? "portrait" : "landscape") + " layout)")
                : "Chosen: " + describe(selected) + (selected.hidden ? " (hidden)" : "");
        canvas.drawText(label, getWidth() / 2f, y - gap * 1.5f, text);
    }

    private static String describe(Control c) {
        switch (c.id) {
            case "dpad": return "D-pad / stick";
            case "menu": return "menu button (always shown)";
            case "rotate": return "Rotate button";
            case "map": return "minimap";
            case "mapbutton": return "Minimap button";
            default: return c.label + " button";
        }
    }

    /**
     * Tools show state rather than a finger: rotate is lit in portrait and the map button while
     * the map group is on. Other controls are lit while any finger holds them.
     */
    private boolean isHeld(Control c) {
        if (c.tool == TOOL_MIC) return micOn;
        if (c.tool == TOOL_MIC_SAMPLE) return micSampleOn;
        if (c.tool == TOOL_LID) return lidClosed;
        if (c.tool == TOOL_TOP) return topShown;
        if (c.tool == TOOL_ROTATE) return portrait(); // currently portrait
        if (c.tool == TOOL_MAP) return groupOn("map");
        for (int i = 0; i < fingers.size(); i++) if (fingers.valueAt(i) == c) return true;
        return false;
    }

    private void body(boolean pressed, int alpha) {
        fill.setColor(pressed ? 0xffffffff : 0xff1a1a1a);
        // Pressed controls are white with black text. At alpha 153 the fill is 114 when pressed
        // and 102 when not.
        fill.setAlpha(pressed ? alpha * 3 / 4 : alpha * 2 / 3);
        edge.setColor(0xffffffff);
        edge.setAlpha(alpha);
        edge.setStrokeWidth(unit() * 0.006f);
        text.setColor(pressed ? 0xff000000 : 0xffffffff);
        text.setAlpha(alpha);
    }

    private void drawRound(Canvas canvas, Control c, boolean pressed, int alpha) {
        float x = cx(c), y = cy(c), r = radius(c);
        body(pressed, alpha);
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, edge);
        // Labels longer than two characters, such as START or MIC, are drawn at 0.55 radius. The
        // baseline shift centres the text vertically, since ascent is negative.
        text.setTextSize(r * (c.label.length() > 2 ? 0.55f : 1.0f));
        canvas.drawText(c.label, x, y - (text.descent() + text.ascent()) / 2f, text);
    }

    private void drawShoulder(Canvas canvas, Control c, boolean pressed, int alpha) {
        float x = cx(c), y = cy(c), r = radius(c);
        body(pressed, alpha);
        // The pill is 3.6 radius wide and 2 radius tall; corners of radius r make its ends round.
        RectF box = new RectF(x - r * 1.8f, y - r, x + r * 1.8f, y + r);
        canvas.drawRoundRect(box, r, r, fill);
        canvas.drawRoundRect(box, r, r, edge);
        text.setTextSize(r * 1.0f);
        canvas.drawText(c.label, x, y - (text.descent() + text.ascent()) / 2f, text);
    }

    /** Analog stick: a well with a knob that follows where the thumb is. */
    private void drawStick(Canvas canvas, Control c, int alpha) {
        float x = cx(c), y = cy(c), r = radius(c);
        body(false, alpha);
        canvas.drawCircle(x, y, r, fill);
        canvas.drawCircle(x, y, r, edge);
        // The knob is lit while a finger owns the stick. It travels r - kr, so at full deflection
        // its edge meets the well's edge: for r = 100 its centre moves 58 px.
        body(stickPointer >= 0, alpha);
        float kr = r * 0.42f;
        float kx = x + knobX * (r - kr), ky = y + knobY * (r - kr);
        canvas.drawCircle(kx, ky, kr, fill);
        canvas.drawCircle(kx, ky, kr, edge);
    }

    private void drawDpad(Canvas canvas, Control c, int alpha) {
        // t is half the width of each arm.
        float x = cx(c), y = cy(c), r = radius(c), t = r * 0.36f;

        // Every d-pad finger adds its directions, so all held arms are lit.
        int held = 0;
        for (int i = 0; i < dpadBits.size(); i++) held |= dpadBits.valueAt(i);

        // The cross outline as one path.
        body(false, alpha);
        path.reset();
        path.moveTo(x - t, y - r); path.lineTo(x + t, y - r); path.lineTo(x + t, y - t); // top
        path.lineTo(x + r, y - t); path.lineTo(x + r, y + t);                            // right
        path.lineTo(x + t, y + t); path.lineTo(x + t, y + r);                            // bottom
        path.lineTo(x - t, y + r); path.lineTo(x - t, y + t);                            // left
        path.lineTo(x - r, y + t); path.lineTo(x - r, y - t); path.lineTo(x - t, y - t);
        path.close();
        canvas.drawPath(path, fill);
        canvas.drawPath(path, edge);

        fill.setColor(0xffffffff);
        fill.setAlpha(alpha * 3 / 4);
        if ((held & PhInput.UP) != 0) canvas.drawRect(x - t, y - r, x + t, y - t, fill);
        if ((held & PhInput.DOWN) != 0) canvas.drawRect(x - t, y + t, x + t, y + r, fill);
        if ((held & PhInput.LEFT) != 0) canvas.drawRect(x - r, y - t, x - t, y + t, fill);
        if ((held & PhInput.RIGHT) != 0) canvas.drawRect(x + t, y - t, x + r, y + t, fill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();

        // The editor takes every touch. Next the map gets its claim, and while a map gesture is
        // running no finger reaches the buttons.
        if (editing) return editTouch(e, action);
        if (mapTouch(e, action)) {
            invalidate();
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                // The buttons hidden for a controller can be touched too, to bring them back.
                boolean hidden = hiddenForController;
                hiddenForController = false;
                Control c = controlAt(e.getX(i), e.getY(i));
                hiddenForController = hidden;
                // Declining an ACTION_DOWN on empty space means the rest of that gesture is not
                // delivered here; an extra finger on empty space is accepted but holds nothing.
                if (c == null) return action != MotionEvent.ACTION_DOWN;
                if (hiddenForController && c.kind != KIND_TOOL) {
                    // Touching a button means the touch controls are wanted again.
                    hiddenForController = false;
                }
                press(e.getPointerId(i), c, e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A MOVE event carries every pointer, so each one is checked.
                for (int i = 0; i < e.getPointerCount(); i++) move(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // UP ends the gesture for the last finger and CANCEL for all of them, so every
                // pointer in the event is released.
                for (int i = 0; i < e.getPointerCount(); i++) release(e.getPointerId(i));
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                release(e.getPointerId(e.getActionIndex()));
                break;
            }
        }
        // Pushes the new mask if it changed, then redraws to show pressed states.
        send();
        invalidate();
        return true;
    }

    // --- The minimap: a tap swaps screens, a long press drags it, a second finger resizes it. ---

    private static final int MAP_PINCH = 3;

    /**
     * mapPointer is the first finger. The down point and starting centre let a drag follow the
     * finger by its offset, and the pinch fields hold the starting distance and scale.
     */
    private int mapState = MAP_IDLE;
    private int mapPointer = -1;
    private float mapDownX, mapDownY;
    private float mapStartCx, mapStartCy;
    private int pinchPointer = -1;
    private float pinchStartDist, pinchStartScale;

    /**
     * If the finger is still within the slop after 400 ms the map can be dragged; moving earlier
     * cancels this in mapTouch.
     */
    private final Runnable mapLongPress = () -> {
        if (mapState != MAP_PRESS) return;
        mapState = MAP_DRAG;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    };

    private Control mapControl() {
        for (Control c : controls) if (c.kind == KIND_MAP) return c;
        return null;
    }

    /**
     * Clamps the centre inside the view and stores it like moveTo does. mScale goes back to 1 the
     * first time the map is moved, so a leftover value does not suddenly apply.
     */
    private void placeMap(Control c, float nx, float ny) {
        float w = getWidth(), h = getHeight();
        nx = Math.max(0, Math.min(w, nx));
        ny = Math.max(0, Math.min(h, ny));
        if (!c.moved) c.mScale = 1f;
        c.moved = true;
        c.mSide = nx < w / 2 ? LEFT : RIGHT;
        c.mx = (c.mSide == LEFT ? nx : w - nx) / h;
        c.my = ny / h;
    }

    private static float distance(MotionEvent e, int a, int b) {
        // Returns 0 when either pointer is absent from this event; callers treat 0 as no reading.
        int ia = e.findPointerIndex(a), ib = e.findPointerIndex(b);
        if (ia < 0 || ib < 0) return 0;
        return (float) Math.hypot(e.getX(ia) - e.getX(ib), e.getY(ia) - e.getY(ib));
    }

    /**
     * Gestures that start on the map. Once a finger is on the map, every further event is
     * answered here, so no other finger presses a button meanwhile.
     *
     * @return true if this event belongs to the map and must not reach the buttons.
     */
    private boolean mapTouch(MotionEvent e, int action) {
        Control m = mapControl();
        if (m == null) return false;
        // 2% of the height, for example 21.6 px on a 1080 px view.
        float slop = getHeight() * 0.02f;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first finger of a gesture can start a map gesture.
                Control under = controlAt(e.getX(0), e.getY(0));
                if (under != m) return false;
                mapState = MAP_PRESS;
                mapPointer = e.getPointerId(0);
                mapDownX = e.getX(0);
                mapDownY = e.getY(0);
                RectF rr = mapRect(m);
                mapStartCx = rr.centerX();
                mapStartCy = rr.centerY();
                postDelayed(mapLongPress, 400);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mapState == MAP_IDLE) return false;
                int i = e.findPointerIndex(mapPointer);
                if (i < 0) return true;
                float dx = e.getX(i) - mapDownX, dy = e.getY(i) - mapDownY;

                // Moving beyond the slop before the long press ends the map gesture. The finger
                // then holds nothing, and later events take the normal path.
                if (mapState == MAP_PRESS && Math.hypot(dx, dy) > slop) {
                    removeCallbacks(mapLongPress);
                    mapState = MAP_IDLE;
                    mapPointer = -1;
                    return true;
                }
                // The new centre is the starting centre plus the finger's offset from where it
                // went down.
                if (mapState == MAP_DRAG) placeMap(m, mapStartCx + dx, mapStartCy + dy);
                if (mapState == MAP_PINCH) {
                    float d = distance(e, mapPointer, pinchPointer);
                    // The scale follows the distance ratio, clamped to 0.5..3: from 200 px at
                    // scale 1 to 300 px gives 1.5.
                    if (d > 0) m.mScale = Math.max(0.5f, Math.min(3f, pinchStartScale * d / pinchStartDist));
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (mapState == MAP_IDLE) return false;
                if (pinchPointer >= 0) return true; // a third finger is ignored
                removeCallbacks(mapLongPress);
                pinchPointer = e.getPointerId(e.getActionIndex());
                // The floor of 1 keeps the later division from dividing by zero.
                pinchStartDist = Math.max(1f, distance(e, mapPointer, pinchPointer));
                RectF rr = mapRect(m);
                // Marks the map as moved at its current centre, since mapRect ignores mScale until
                // then.
                placeMap(m, rr.centerX(), rr.centerY());
                pinchStartScale = m.mScale;
                mapState = MAP_PINCH;
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (mapState == MAP_IDLE) return false;
                int id = e.getPointerId(e.getActionIndex());
                // When the pinching finger lifts, the drag restarts from the current finger and
                // centre, so the map does not jump by the offset built up before the pinch.
                if (id == pinchPointer) {
                    pinchPointer = -1;
                    saveLayout();
                    mapState = MAP_DRAG; // the first finger is still down
                    int i = e.findPointerIndex(mapPointer);
                    if (i >= 0) {
                        mapDownX = e.getX(i);
                        mapDownY = e.getY(i);
                        RectF rr = mapRect(m);
                        mapStartCx = rr.centerX();
                        mapStartCy = rr.centerY();
                    }
                } else if (id == mapPointer) {
                    // If the first finger lifts while the second stays down, the gesture ends and
                    // does not count as a tap.
                    finishMap(m, false);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mapState == MAP_IDLE) return false;
                finishMap(m, action == MotionEvent.ACTION_UP);
                return true;
            }
        }
        // Any other action is claimed while a gesture is running.
        return mapState != MAP_IDLE;
    }

    private void finishMap(Control m, boolean up) {
        removeCallbacks(mapLongPress);
        // A tap swaps screens only if the map was still waiting and the gesture ended with UP; a
        // cancel never swaps. A drag or pinch saves the layout.
        if (mapState == MAP_PRESS && up) {
            // Let go without ever moving: a plain tap swaps the screens.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            setScreen(topShown ? PhInput.SCREEN_TOUCH : PhInput.SCREEN_TOP);
        } else if (mapState == MAP_DRAG || mapState == MAP_PINCH) {
            saveLayout();
        }
        mapState = MAP_IDLE;
        pinchPointer = -1;
        mapPointer = -1;
    }

    /**
     * The map and most tools act once on the down and are not put in fingers, so moving or lifting
     * that finger does nothing. Mic and blow are stored so they stay on only while held, and
     * buttons, shoulders and the d-pad are stored for send.
     */
    private void press(int pointer, Control c, float x, float y) {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (c.kind) {
            case KIND_MAP:
                setScreen(topShown ? PhInput.SCREEN_TOUCH : PhInput.SCREEN_TOP);
                break;
            case KIND_TOOL:
                switch (c.tool) {
                    case TOOL_MENU:
                        if (menu != null) menu.open();
                        break;
                    // Each new press turns the mic on again; release turns it off when that finger
                    // lifts.
                    case TOOL_MIC:
                        micOn = true;
                        fingers.put(pointer, c);
                        PhInput.nativeSetMic(true);
                        break;
                    case TOOL_LID:
                        lidClosed = !lidClosed;
                        PhInput.nativeSetLid(lidClosed);
                        break;
                    case TOOL_TOP:
                        setScreen(topShown ? PhInput.SCREEN_TOUCH : PhInput.SCREEN_TOP);
                        break;
                    case TOOL_ROTATE:
                        // The view's size has not changed yet, so pass the orientation being asked for.
                        if (activity instanceof GameActivity) ((GameActivity) activity).setPortrait(!portrait());
                        break;
                    case TOOL_MAP:
                        setGroup("map", !groupOn("map"));
                        break;
                    case TOOL_MIC_SAMPLE:
                        micSampleOn = true;
                        fingers.put(pointer, c);
                        PhInput.nativeSetMicSample(true);
                        break;
                }
                break;
            default:
                // The d-pad itself carries bits 0; its directions come from dpadBits or, in stick
                // mode, from the stick.
                fingers.put(pointer, c);
                if (c.kind == KIND_DPAD && stickMode) {
                    stickPointer = pointer;
                    stickTo(c, x, y);
                } else if (c.kind == KIND_DPAD) {
                    dpadBits.put(pointer, dpadDirection(c, x, y));
                }
                break;
        }
    }

    private void stickTo(Control c, float x, float y) {
        // Full deflection is reached 58% of the radius from the centre, and the floor of 1 avoids
        // division by zero. For r = 100: a finger 29 px right gives 0.5; one 116 px right gives 2,
        // scaled down to 1.
        float r = Math.max(1, radius(c) * 0.58f);
        float dx = (x - cx(c)) / r, dy = (y - cy(c)) / r;
        float m = (float) Math.hypot(dx, dy);
        if (m > 1) {
            dx /= m;
            dy /= m;
        }
        knobX = dx;
        knobY = dy;
        PhInput.nativeSetStick(dx, dy);
    }

    private void move(int pointer, float x, float y) {
        Control c = fingers.get(pointer);
        if (c == null) return;
        if (c.kind == KIND_DPAD && stickMode) {
            // Only the finger that owns the stick moves it.
            if (pointer == stickPointer) stickTo(c, x, y);
        } else if (c.kind == KIND_DPAD) {
            dpadBits.put(pointer, dpadDirection(c, x, y));
        } else if (c.kind == KIND_BUTTON) {
            // A finger on a face, Start or Select button can slide onto another of these and holds
            // the new one. Shoulders and the d-pad do not slide, and sliding onto empty space
            // keeps the first button held.
            Control under = controlAt(x, y);
            if (under != null && under != c && under.kind == KIND_BUTTON) {
                fingers.put(pointer, under);
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        }
    }

    private void release(int pointer) {
        // The control is read before it is removed so that the mic and blow flags can be cleared.
        Control c = fingers.get(pointer);
        fingers.remove(pointer);
        dpadBits.remove(pointer);
        // Lifting off the stick recentres it.
        if (pointer == stickPointer) releaseStick();
        if (c != null && c.tool == TOOL_MIC) {
            micOn = false;
            PhInput.nativeSetMic(false);
        }
        if (c != null && c.tool == TOOL_MIC_SAMPLE) {
            micSampleOn = false;
            PhInput.nativeSetMicSample(false);
        }
    }

    /**
     * -1 while no finger owns the stick; press sets it for the finger that lands on the d-pad in
     * stick mode.
     */
    private int stickPointer = -1;

    private void releaseStick() {
        stickPointer = -1;
        knobX = knobY = 0;
        PhInput.nativeSetStick(0, 0);
    }

    private void send() {
        int bits = 0;
        // Every finger adds its control's bits (tools carry 0) and every d-pad finger its
        // directions.
        for (int i = 0; i < fingers.size(); i++) bits |= fingers.valueAt(i).bits;
        for (int i = 0; i < dpadBits.size(); i++) bits |= dpadBits.valueAt(i);
        if (bits != sentButtons) {
            sentButtons = bits;
            PhInput.nativeSetButtons(bits);
        }
    }

    // --- Customising ----------------------------------------------------------------------

    private float dragDx, dragDy;
    /**
     * dragDx and dragDy hold the offset from finger to centre, so a dragged control does not jump
     * under the finger.
     */
    private int dragPointer = -1;

    void startEditing() {
        setEditing(true);
    }

    boolean isEditing() {
        return editing;
    }

    void stopEditing() {
        setEditing(false);
    }

    private void setEditing(boolean on) {
        // Entering the editor lets go of all input, so nothing stays held while touches are used
        // for arranging. Leaving it saves the layout, and the choice is cleared either way.
        if (on) releaseAll();
        ensureLayout();
        editing = on;
        selected = null;
        dragPointer = -1;
        if (!on) saveLayout();
        invalidate();
    }

    private boolean editTouch(MotionEvent e, int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                editDown(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < e.getPointerCount(); i++) editMove(e.getPointerId(i), e.getX(i), e.getY(i));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting ends the drag but keeps the choice, so the toolbar can act on it.
                dragPointer = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (e.getPointerId(e.getActionIndex()) == dragPointer) dragPointer = -1;
                break;
        }
        invalidate();
        return true;
    }

    private void editDown(int pointer, float x, float y) {
        // The toolbar is tested first, so tapping it never chooses a control underneath. A tap on
        // empty space clears the choice.
        for (int i = 0; i < toolRects.length; i++) {
            if (toolRects[i].contains(x, y)) {
                tool(i);
                return;
            }
        }
        Control c = controlAt(x, y);
        selected = c;
        if (c != null) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            dragPointer = pointer;
            // For example, a centre at (500, 600) touched at (520, 590) gives an offset of (-20,
            // 10).
            dragDx = cx(c) - x;
            dragDy = cy(c) - y;
        }
    }

    private void editMove(int pointer, float x, float y) {
        if (pointer == dragPointer && selected != null) {
            // Kept inside the view.
            float w = getWidth(), h = getHeight();
            // The control's centre is kept within the view's bounds.
            float fx = Math.max(0, Math.min(w, x + dragDx));
            float fy = Math.max(0, Math.min(h, y + dragDy));
            moveTo(selected, fx, fy);
        }
    }

    /** Store a control's centre as fractions of the view height, measured from its nearer side. */
    private void moveTo(Control c, float fx, float fy) {
        // The floor of 1 avoids division by zero. On 2400 x 1080, fx = 2200 lands on the RIGHT
        // side with mx = 200 / 1080, about 0.185.
        float w = getWidth(), h = Math.max(1, getHeight());
        if (!c.moved) c.mScale = 1f;
        c.moved = true;
        c.mSide = fx < w / 2 ? LEFT : RIGHT;
        c.mx = (c.mSide == LEFT ? fx : w - fx) / h;
        c.my = fy / h;
    }

    private void tool(int which) {
        switch (which) {
            case 0: // Smaller
            case 1: // Bigger
                if (selected != null) {
                    // A default control is first pinned where it stands, since radius ignores
                    // mScale until moved.
                    if (!selected.moved) moveTo(selected, cx(selected), cy(selected));
                    // Each tap scales by 1.12 (1, then 1.12, then about 1.254), clamped to
                    // 0.5..2.5.
                    selected.mScale = Math.max(0.5f, Math.min(2.5f,
                            which == 0 ? selected.mScale / 1.12f : selected.mScale * 1.12f));
                }
                break;
            case 2: // Hide / show
                if (selected != null && selected.tool != TOOL_MENU) selected.hidden = !selected.hidden;
                break;
            case 3: // Reset all
                // Changes only the controls in memory; the entries are removed when editing ends
                // and saveLayout runs, and only for the current orientation.
                for (Control c : controls) {
                    c.moved = false;
                    c.hidden = false;
                    c.mScale = 1f;
                }
                selected = null;
                break;
            case 4: // Done
                // Returns early, so Done gives no haptic feedback here.
                setEditing(false);
                return;
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Let go of every held button and forget every finger. */
    public void releaseAll() {
        // The lid and screen state are left as they are. send pushes the empty mask only if a
        // non-empty one was last sent.
        fingers.clear();
        dpadBits.clear();
        releaseStick();
        micOn = false;
        micSampleOn = false;
        PhInput.nativeSetMic(false);
        PhInput.nativeSetMicSample(false);
        send();
        invalidate();
    }

    /** Hide the touch buttons while a controller is in use; the tool buttons stay. */
    public void hideForController() {
        // Repeated calls do nothing more; the first one lets go of everything so no button stays
        // held while hidden.
        if (hiddenForController) return;
        hiddenForController = true;
        releaseAll();
    }
}
