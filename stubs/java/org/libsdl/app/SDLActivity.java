/*
 * Stand-in for SDL's Java activity (a host that is not rebuilt here). It keeps only what the game
 * screen uses: it loads the libraries that getLibraries() names, builds mLayout as the content
 * view and hands getArguments() to the native game library's nativeRunMain.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[]{"main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mLayout = null;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
        nativeRunMain(getArguments());
    }

    /** Starts the native game with its command line. */
    static native int nativeRunMain(String[] arguments);
}
