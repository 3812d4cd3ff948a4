/*
 * Drives the launcher under Robolectric with a second display attached. It turns on the
 * dual-screen setting through the settings dialog, checks the stored prefs and the new label, then
 * files a bug report and reads the attached text to see both displays listed. Screen.tap matches
 * labels by prefix and lets the app settle after each tap, so each step sees the screen the
 * previous one left.
 */
package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secondDisplayGetsItsSettingAndIsReported() throws Exception {
        // Adds the second display before the activity is built, so the app already sees it when
        // the settings and the report are made.
        ShadowDisplayManager.addDisplay("w480dp-h640dp");
        Activity a = LauncherTest.built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 59)));
        Screen.tap(a, "OK");
        Screen.tap(a, "Settings");
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Dual screen: off"));
        Screen.tap(a, "Dual screen");
        Screen.tap(a, "Top screen on the second display");
        SharedPreferences p = Screen.prefs();
        assertTrue(p.getBoolean("dual_screen", false));
        assertEquals(1, p.getInt("second_shows", 0));
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Dual screen: top screen on the second display"));
        Screen.tap(a, "Done");

        Screen.tap(a, "Report a bug");
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, and that
        // intent's EXTRA_STREAM is the report's URI.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { in.transferTo(text); }
        String report = text.toString("UTF-8");
        // Display 0 is the default display, and the "; 1 " entry is the display added at the
        // start.
        assertTrue(report, report.contains("Displays: 0 "));
        assertTrue(report, report.contains("; 1 "));
    }
}
