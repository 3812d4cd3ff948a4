/*
 * Tests migrating save states between ROMs. A state saved with one ROM stays after another ROM
 * replaces it, and the launcher offers it. The game then starts with the kept old ROM, the
 * migration build and the slot, or the launcher refuses a ROM from another region or the wrong
 * ROM.
 */
package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MigrateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A launcher on ROM new whose slot 2 was saved with ROM old. */
    Activity migrated(File old, File now) throws Exception {
        // The state is saved while old is the current ROM, so its first line records old's CRC-32;
        // once now replaces old, Migrate.foreign reports slot 2 as foreign.
        GameActivity g = GameTest.game(LauncherTest.built(old), "Start game");
        GameTest.saveState(g, 2);
        Activity a = Screen.launcher();
        Screen.tap(a, "Game ROM");
        Screen.tap(a, "Choose ROM…");
        Screen.answer(a, now);
        Screen.tap(a, "OK");
        assertTrue(Screen.shown(a), Screen.shown(a).contains("1 state made with another ROM"));
        Screen.tap(a, "Migrate save states");
        Screen.tap(a, "Slot 2");
        return a;
    }

    @Test
    public void stateOfTheOldRomOpensAtItsSlot() throws Exception {
        File old = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 31));
        Activity a = migrated(old, Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 37)));
        Screen.tap(a, "Open slot 2");
        List<String> args = Arrays.asList(((GameActivity) Screen.started(a)).getArguments());
        // Migrate.keepPrevious moved the replaced ROM into migrate/roms under its SHA-1 name, so
        // the first argument points there and the file has the old ROM's size.
        assertTrue(args.toString(), args.get(0).startsWith(new File(Screen.files(), "migrate/roms").getPath()));
        assertEquals(Files.size(old.toPath()), new File(args.get(0)).length());
        assertEquals("2", args.get(args.indexOf("--load-state") + 1));
        assertTrue(new File(args.get(args.indexOf("--module") + 1)).isFile());
    }

    @Test
    public void wrongRomAndOtherRegionAreRefused() throws Exception {
        File old = Roms.accept(Roms.make(tmp.getRoot(), "AZEP", 41));
        File now = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 43));
        Activity a = migrated(old, now);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("is from another region (AZEP, your ROM is AZEE)"));
        Screen.tap(a, "OK");
        // With no kept ROM left, Migrate.romFor finds none and the launcher asks for one; the
        // current ROM's CRC-32 then fails to match the id the state records.
        for (File kept : new File(Screen.files(), "migrate/roms").listFiles()) kept.delete();
        Screen.tap(a, "Migrate save states");
        Screen.tap(a, "Slot 2");
        Screen.tap(a, "Select ROM…");
        Screen.answer(a, now);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("That is not the ROM slot 2 was made with."));
    }
}
