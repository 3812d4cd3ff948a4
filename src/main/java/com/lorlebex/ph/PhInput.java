package com.lorlebex.ph;

/** Bridge to the native game and its DS core. */
public final class PhInput {
    /** Which screen(s) are shown. */
    public static final int SCREEN_TOUCH = 0; // just the touch screen
    public static final int SCREEN_TOP = 1;   // just the top screen
    public static final int SCREEN_BOTH = 2;  // the classic two-screen layout

    /** DS buttons as a bitmask. */
    public static final int A = 1 << 0, B = 1 << 1, SELECT = 1 << 2, START = 1 << 3;
    /**
     * R, L, X and Y take bits 8 to 11, so a mask of every button fits in 12 bits (0xFFF).
     */
    public static final int RIGHT = 1 << 4, LEFT = 1 << 5, UP = 1 << 6, DOWN = 1 << 7;
    public static final int R = 1 << 8, L = 1 << 9, X = 1 << 10, Y = 1 << 11;

    /**
     * Holds only static members and is never instantiated.
     */
    private PhInput() {
    }

    /**
     * Takes an OR of the button bits above, for example A | START = 1 | 8 = 9.
     */
    public static native void nativeSetButtons(int mask);

    public static native void nativeSetLid(boolean closed);

    public static native void nativeSetMic(boolean blowing);

    /** Tell the core which screen(s) are visible: SCREEN_TOUCH, SCREEN_TOP or SCREEN_BOTH. */
    public static native void nativeShowScreen(int mode);

    /** Smooth the picture when it is scaled up (off = the DS's crisp pixels). */
    public static native void nativeSetSmooth(boolean on);

    /** Keep the DS's shape (off) or stretch the picture to fill the screen (on). */
    public static native void nativeSetStretch(boolean on);

    public static native void nativeSetFps(boolean on);

    public static native void nativeSetFpsCorner(int corner);

    /** Hardware (on) or software rendering, at the given internal scale. */
    public static native void nativeSetVideo(boolean on, int scale);

    /** Turn the compute renderer on or off. */
    public static native void nativeSetCompute(boolean on);

    /** Whether the compute renderer failed to start on this device. */
    public static native boolean nativeComputeFailed();

    /** Whether hardware rendering failed to start; the software renderer is then active. */
    public static native boolean nativeGpuFailed();

    /** The game's own frames-per-second measurement. */
    public static native float nativeGameFps();

    /** Use the analog stick in place of the D-pad, like the 3DS's circle pad. */
    public static native void nativeSetStickMode(boolean on);

    public static native void nativeSetMap(int x, int y, int width, int height);

    /** Feed the left-stick vector. */
    public static native void nativeSetStick(float x, float y);

    public static native void nativeSetMicSample(boolean on);

    public static native boolean nativeMapHidden();

    public static native int nativeMapOffset();

    public static native void nativeRequestResume();

    public static native boolean nativeResumeDone();

    /**
     * PhMenu passes the chosen slot, clamped to 1 to 12.
     */
    public static native void nativeSaveState(int slot);

    /**
     * PhMenu only enables loading for a slot whose .state file exists.
     */
    public static native void nativeLoadState(int slot);

    public static native void nativeResetAchievements();

    public static native String nativeAchievementsData();

    /** 3D texture filtering: 0 keeps the DS's blocky texels, 1 smooth, 2 sharp. */
    public static native void nativeSetTextures(int mode);

    /** Widescreen: 0 off (4:3), 1 = 16:9, 2 = 21:9. */
    public static native void nativeSetWide(int mode);

    /** Render dialogue text with a smooth vector font at screen resolution. */
    public static native void nativeSetHdText(boolean on);
}
