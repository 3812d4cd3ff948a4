/*
 * Drives the game screen through the launcher under Robolectric: each test makes a ROM in a
 * temporary folder, has the launcher store and build it, then starts the game and checks the
 * resulting arguments, files and views. MigrateTest also uses the helpers game and saveState, so
 * changing their steps changes those tests too.
 */
package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Taps the launcher's button with that label and returns the activity it started; the cast
     * fails if that activity is not a GameActivity.
     */
    static GameActivity game(Activity launcher, String button) throws Exception {
        Screen.tap(launcher, button);
        return (GameActivity) Screen.started(launcher);
    }

    /**
     * Writes slot to the "slot" preference before the menu opens, then taps "Save to " plus the
     * same number, so the two must agree; MigrateTest saves slot 2 this way.
     */
    static void saveState(GameActivity g, int slot) throws Exception {
        Screen.prefs().edit().putInt("slot", slot).apply();
        Screen.tap(g, "≡");
        Screen.tap(g, "Save to " + slot);
    }

    @Test
    public void startGameOpensTheGameScreenWithItsPad() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 7));
        GameActivity g = game(LauncherTest.built(rom), "Start game");
        assertFalse(g.isFinishing());
        assertTrue(Screen.find(g.getWindow().getDecorView(), DsPad.class) != null);
        assertTrue(Screen.find(g.getWindow().getDecorView(), FpsBadge.class) != null);
        // The first argument is the stored copy under rom/, named with the lower-cased code rather
        // than the chosen file's name; NtrGameActivity.withMigration replaces exactly this entry
        // for a migration launch.
        assertEquals(new File(Screen.files(), "rom/azee.nds").getAbsolutePath(), g.getArguments()[0]);
    }

    @Test
    public void gameScreenWithoutRomCloses() {
        // Built without the launcher's intent, the screen has no ROM to run, so it finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(GameActivity.class).setup().get().isFinishing());
    }

    @Test
    public void menuSavesAStateAndQuitLeavesContinue() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 9));
        Activity launcher = LauncherTest.built(rom);
        GameActivity g = game(launcher, "Start game");
        Screen.tap(g, "≡");
        // Two spaces separate the slot number from "empty", and the newlines anchor the match to
        // the whole row.
        assertTrue(Screen.shown(g), Screen.shown(g).contains("\n1  empty\n"));
        Screen.tap(g, "Save to 1");
        String state = new String(Files.readAllBytes(new File(Screen.files(), "states/slot-01.state").toPath()));
        CRC32 id = new CRC32();
        id.update(Files.readAllBytes(rom.toPath()));
        // A state starts with "rom ", the CRC-32 of the whole ROM file and a newline, the line
        // Migrate.stateRom parses; for example, a ROM whose CRC-32 is 305419896 gives "rom
        // 305419896".
        assertTrue(state, state.startsWith("rom " + id.getValue() + "\n"));
        Screen.tap(g, "≡");
        assertFalse(Screen.shown(g).contains("\n1  empty\n"));
        Screen.tap(g, "Quit the game");
        Screen.tap(g, "Quit");
        assertTrue(g.isFinishing());
        // Quitting leaves resume.state, and the launcher's Continue then passes the --continue
        // argument checked below.
        assertTrue(new File(Screen.files(), "states/resume.state").isFile());

        Activity back = Screen.launcher();
        GameActivity again = game(back, "Continue");
        assertTrue(Arrays.asList(again.getArguments()).contains("--continue"));
    }

    @Test
    public void achievementsShowInLauncherAndMenu() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 11));
        Activity launcher = LauncherTest.built(rom);
        new File(Screen.files(), "saves").mkdirs();
        try (FileWriter w = new FileWriter(new File(Screen.files(), "saves/achievements.txt"))) {
            w.write("a_wish_for_freedom=1\n");
        }
        Screen.tap(launcher, "Trophies");
        assertTrue(Screen.shown(launcher), Screen.shown(launcher).contains("A Wish for Freedom"));
        GameActivity g = game(Screen.launcher(), "Start game");
        Screen.tap(g, "≡");
        // The single line "a_wish_for_freedom=1" written above counts as one unlocked achievement.
        assertTrue(Screen.shown(g), Screen.shown(g).contains("Achievements (1 / 67"));
        Screen.tap(g, "Achievements");
        Screen.tap(g, "Reset all");
        Screen.tap(g, "Reset");
        assertFalse(new File(Screen.files(), "saves/achievements.txt").exists());
    }

    @Test
    public void padOpensTheMenuAndSettingsShapeTheScreen() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 67));
        Activity launcher = LauncherTest.built(rom);
        Screen.prefs().edit().putBoolean("portrait", true).putBoolean("fps", true).apply();
        GameActivity g = game(launcher, "Start game");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, g.getRequestedOrientation());
        assertEquals(View.VISIBLE, Screen.find(g.getWindow().getDecorView(), FpsBadge.class).getVisibility());
        Screen.tap(g, "≡");
        assertTrue(Screen.shown(g), Screen.shown(g).contains("SAVE STATES"));
        // The first back closes the menu; the second asks whether to quit.
        Screen.back(g);
        assertFalse(Screen.shown(g), Screen.shown(g).contains("SAVE STATES"));
        Screen.back(g);
        assertTrue(Screen.shown(g), Screen.shown(g).contains("Quit Phantom Hourglass?"));
    }

    @Test
    public void controllerHidesThePadButtonsUntilOneIsTouched() throws Exception {
        GameActivity g = game(LauncherTest.built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 13))), "Start game");
        float[] a = Screen.drawn(g, "A");
        // Arguments: down and event time 0, ACTION_DOWN, KEYCODE_BUTTON_A, then repeat, meta
        // state, device, scan code and flags all 0, and SOURCE_GAMEPAD as the source, so the press
        // comes from a controller.
        g.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        assertNull(Screen.drawn(g, "A"));
        assertNotNull(Screen.drawn(g, "≡"));
        // Screen.drawn gave the A button's position before the press hid it; touching that spot
        // brings the pad back, while "≡" stays drawn throughout.
        Screen.touch(g, a);
        assertNotNull(Screen.drawn(g, "A"));
    }
}
