/*
 * Checks the launcher's update offer against the local release server in Screen.releases. A newer
 * version shows an "Update to" control whose tap downloads the asset once and opens one
 * package-installer session. An equal version, or a turned-off check, shows no offer.
 */
package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newerReleaseIsOfferedAndInstalled() throws Exception {
        // Creates Screen.releases, which stays null until prefs() first runs, before its version
        // is set.
        Screen.prefs();
        Screen.releases.version = "0.10.0";
        Activity a = LauncherTest.built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 47)));
        Screen.tap(a, "OK");
        int before = Screen.releases.downloads;
        Screen.tap(a, "Update to 0.10.0");
        assertEquals(before + 1, Screen.releases.downloads);
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void noNewerReleaseOrCheckOffShowsNothing() throws Exception {
        Screen.prefs();
        Screen.releases.version = "0.5.2";
        Activity a = LauncherTest.built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 53)));
        assertFalse(Screen.shown(a), Screen.shown(a).contains("Update to"));
        Screen.releases.version = "0.6";
        Screen.prefs().edit().putBoolean("update_check", false).apply();
        // Screen.launcher() rewrites update_api but leaves update_check alone, so the relaunched
        // launcher sees the check turned off.
        a = Screen.launcher();
        assertFalse(Screen.shown(a), Screen.shown(a).contains("Update to"));
        Screen.prefs().edit().putBoolean("update_check", true).apply();
        a = Screen.launcher();
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Update to 0.6"));
    }
}
