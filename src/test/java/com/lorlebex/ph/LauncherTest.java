package com.lorlebex.ph;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvolor.engine.NtrLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void launcherOpensWithTitleAndSetup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PhApplication);
        Activity a = Robolectric.buildActivity(NtrLauncherActivity.class).setup().get();
        String shown = text(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Phantom Hourglass"));
        assertTrue(shown, shown.contains("Choose game ROM (.nds)…"));
    }
}
