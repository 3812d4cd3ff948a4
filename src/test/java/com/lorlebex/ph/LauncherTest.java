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
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Activity built(File rom) throws Exception {
        Activity a = Screen.launcher();
        Screen.tap(a, "Choose game ROM");
        Screen.answer(a, rom);
        return a;
    }

    @Test
    public void launcherOpensWithTitleAndSetup() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PhApplication);
        String shown = Screen.shown(Screen.launcher());
        assertTrue(shown, shown.contains("Phantom Hourglass"));
        assertTrue(shown, shown.contains("Choose game ROM (.nds)…"));
    }

    @Test
    public void supportedRomIsStoredAndBuilt() throws Exception {
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 3)));
        String shown = Screen.shown(a);
        assertTrue(shown, shown.contains("The game is ready"));
        assertTrue(shown, shown.contains("Start game"));
        assertTrue(new File(Screen.files(), "rom/azee.nds").isFile());
        assertEquals(68, new File(Screen.files(), "game/libph_game.so").length());
    }

    @Test
    public void unsupportedRomIsRefused() throws Exception {
        Activity a = built(Roms.make(tmp.getRoot(), "AZEE", 5));
        String shown = Screen.shown(a);
        assertTrue(shown, shown.contains("That file is not a supported Phantom Hourglass dump"));
        assertFalse(new File(Screen.files(), "rom/azee.nds").exists());
    }
}
