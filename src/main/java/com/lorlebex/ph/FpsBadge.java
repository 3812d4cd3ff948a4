/*
 * Shows the game's framerate in a small rounded label that refreshes every half second while shown
 * and that the player can drag. Its position is kept in SharedPreferences as the badge centre's
 * fraction of the parent's width and height, so place() can restore it after a resize or rotation.
 * setShown starts and stops the refresh loop, size changes re-run place(), and moveTo keeps every
 * move inside the parent.
 */
package com.lorlebex.ph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/** The framerate readout, shown or hidden from the menu and draggable to a saved position. */
class FpsBadge extends TextView {
    private final SharedPreferences prefs;
    private float grabX, grabY;
    private boolean shown;

    /**
     * Reposts itself every 500 ms only while shown is true, so setShown(false) ends the loop even
     * if a run is already under way.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            setText(String.format(Locale.US, "%.1f", PhInput.nativeGameFps()));
            if (shown) {
                postDelayed(this, 500);
            }
        }
    };

    FpsBadge(Context context, SharedPreferences prefs) {
        super(context);
        this.prefs = prefs;
        setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        setTextColor(android.graphics.Color.WHITE);
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14);
        setGravity(android.view.Gravity.CENTER);
        float dm = getResources().getDisplayMetrics().density;
        setPadding(
                Math.round(8 * dm), Math.round(3 * dm),
                Math.round(8 * dm), Math.round(3 * dm));
        GradientDrawable back = new GradientDrawable();
        back.setColor(0xA0000000);
        back.setCornerRadius(6 * dm);
        setBackground(back);
        setText("00.0");
        setVisibility(GONE);
        // The text width changes with the digits, so a size change re-centres the badge on its
        // saved point instead of letting it grow from its left edge.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                place();
            }
        });
    }

    void setShown(boolean visible) {
        shown = visible;
        setVisibility(visible ? VISIBLE : GONE);
        // Dropping any pending tick first means repeated calls never start a second refresh loop.
        removeCallbacks(tick);
        if (visible) {
            bringToFront();
            post(tick);
            // A view that was GONE has no size yet: place it once it knows its own.
            requestLayout();
            post(this::place);
        }
    }

    private View parentView() {
        return (View) getParent();
    }

    /** Put the badge where the player last left it, kept fully on-screen. */
    void place() {
        View p = parentView();
        if (p == null || p.getWidth() == 0 || getWidth() == 0) {
            return;
        }
        // Saved values are centre fractions that default to near the top-right: in a 1000x500
        // parent, a 60x20 badge lands at x = 0.9*1000 - 30 = 870 and y = 0.06*500 - 10 = 20.
        moveTo(
                prefs.getFloat("fps_x", 0.9f) * p.getWidth() - getWidth() / 2f,
                prefs.getFloat("fps_y", 0.06f) * p.getHeight() - getHeight() / 2f);
    }

    private void moveTo(float x, float y) {
        View p = parentView();
        // Clamps the top-left corner so the whole badge stays inside: with that parent and badge,
        // x = 980 becomes 1000 - 60 = 940, and negative values become 0.
        setX(Math.max(0, Math.min(x, p.getWidth() - getWidth())));
        setY(Math.max(0, Math.min(y, p.getHeight() - getHeight())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View p = parentView();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the finger's offset inside the badge, so dragging moves the badge without
                // snapping its corner to the touch point.
                grabX = event.getRawX() - getX();
                grabY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getRawX() - grabX, event.getRawY() - grabY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (p != null && p.getWidth() > 0) {
                    // Stores the centre, not the corner, as fractions, so place() finds the same
                    // spot after the parent's size changes.
                    prefs.edit()
                            .putFloat("fps_x", (getX() + getWidth() / 2f) / p.getWidth())
                            .putFloat("fps_y", (getY() + getHeight() / 2f) / p.getHeight())
                            .apply();
                }
                return true;
            default:
                return true;
        }
    }
}
