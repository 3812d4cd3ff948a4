/*
 * Tests the launcher under Robolectric the way a user would: choosing a ROM, building the game
 * module with the quick compiler or clang, refusing wrong files, importing and exporting saves,
 * changing settings and exporting to the suite. Results are read back from the text on screen, the
 * preferences and the files under Screen.files(). The helper built is the starting point of most
 * tests here and of GameTest and MigrateTest.
 */
package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvolor.engine.NtrLauncherActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens a launcher, taps the ROM chooser and answers the file picker with rom; whether that
     * ROM is acceptable is up to the caller, since unsupportedRomIsRefused passes one that never
     * went through Roms.accept.
     */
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

    /** The cover card among the launcher root's views: the picture that casts a shadow. */
    static View card(ViewGroup root) {
        // Only direct children are searched, and the first ImageView with positive elevation wins;
        // a card nested inside another group would not be found.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ImageView && root.getChildAt(i).getElevation() > 0) return root.getChildAt(i);
        throw new AssertionError("no cover card");
    }

    @Test
    public void rebuiltLauncherLeavesItsOldCoverAlone() throws Exception {
        Screen.prefs();
        // Both the engine's launcher and the game's subclass are checked, and the class name is
        // the assertion message, so a failure shows which one broke.
        for (Class<?> type : Arrays.asList(NtrLauncherActivity.class, LauncherActivity.class)) {
            ActivityController<? extends Activity> c = Screen.open(new Intent(RuntimeEnvironment.getApplication(), type));
            ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
            // The width is recorded before the pause and resume rebuild the views.
            View old = card(root);
            int width = old.getLayoutParams().width;
            c.pause().resume();
            // A new measure and layout at 900 by 400 pixels would resize any card still attached;
            // the old card must keep its recorded width, which shows the rebuilt layout no longer
            // touches it.
            root.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 900, 400);
            assertTrue(card(root) != old);
            assertEquals(type.getName(), width, old.getLayoutParams().width);
        }
    }

    @Test
    public void supportedRomIsStoredAndBuilt() throws Exception {
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 3)));
        String shown = Screen.shown(a);
        assertTrue(shown, shown.contains("The game is ready"));
        assertTrue(shown, shown.contains("Start game"));
        assertTrue(new File(Screen.files(), "rom/azee.nds").isFile());
        // In this test setup the quick compiler's module is 68 bytes; the clang test below expects
        // a larger file.
        assertEquals(68, new File(Screen.files(), "game/libph_game.so").length());
    }

    @Test
    public void optimizerBuildsWithClangThroughTheService() throws Exception {
        Screen.optimizer();
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 67)));
        assertTrue(Screen.shown(a), Screen.shown(a).contains("The game is ready"));
        Screen.tap(a, "OK");
        Screen.tap(a, "Game ROM");
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Built with clang -O2"));
        byte[] elf = Files.readAllBytes(new File(Screen.files(), "game/libph_game.so").toPath());
        // Checks the ELF header: byte 0 is 0x7f, byte 4 = 2 marks a 64-bit file, byte 16 = 3 a
        // shared object and byte 18 = 183 the AArch64 machine; the cast is needed because 183 is
        // above Java's byte range.
        assertTrue(elf.length > 68 && elf[0] == 0x7f && elf[4] == 2 && elf[16] == 3 && elf[18] == (byte) 183);
    }

    @Test
    public void optimizerFallsBackToTheQuickCompilerWhenClangFails() throws Exception {
        // With the clang tool made non-executable, the build must fall back to the quick compiler
        // and still end ready, with the same 68-byte module as a plain build.
        Screen.optimizer().setExecutable(false, false);
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 71)));
        String shown = Screen.shown(a);
        assertTrue(shown, shown.contains("Built with the quick compiler (clang failed: Compiling game.c failed"));
        assertTrue(shown, shown.contains("The game is ready. Press Start game."));
        assertEquals(68, new File(Screen.files(), "game/libph_game.so").length());
    }

    @Test
    public void unsupportedRomIsRefused() throws Exception {
        Activity a = built(Roms.make(tmp.getRoot(), "AZEE", 5));
        String shown = Screen.shown(a);
        assertTrue(shown, shown.contains("That file is not a supported Phantom Hourglass dump"));
        assertFalse(new File(Screen.files(), "rom/azee.nds").exists());
    }

    @Test
    public void staleModuleIsRebuiltAndGameRomRebuilds() throws Exception {
        built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 13)));
        File stamp = new File(Screen.files(), "game/built-for.txt");
        String current = new String(Files.readAllBytes(stamp.toPath()));
        // Overwriting the stamp makes the module look built for something else; just opening the
        // launcher must rebuild it and write the original stamp back.
        Files.write(stamp.toPath(), "1:1".getBytes());
        Activity a = Screen.launcher();
        assertTrue(Screen.shown(a), Screen.shown(a).contains("The game is ready"));
        assertEquals(current, new String(Files.readAllBytes(stamp.toPath())));
        Screen.tap(a, "OK");
        Screen.tap(a, "Game ROM");
        Screen.tap(a, "Rebuild game");
        assertTrue(Screen.shown(a), Screen.shown(a).contains("The game is ready"));
    }

    @Test
    public void buildOfANonRomFileFails() throws Exception {
        File junk = tmp.newFile("junk.nds");
        // 4096 zero bytes, passed through Roms.accept like a real ROM, must still be refused as
        // not a DS ROM, and no module may be written.
        Files.write(junk.toPath(), new byte[0x1000]);
        Activity a = built(Roms.accept(junk));
        assertTrue(Screen.shown(a), Screen.shown(a).contains("That file is not a DS ROM."));
        assertFalse(new File(Screen.files(), "game/libph_game.so").exists());
    }

    @Test
    public void onlyAnArm64ModuleIsKept() throws Exception {
        // The launcher first sees a ROM that never went through Roms.accept; the accepted ROM is
        // then copied straight into rom/azee.nds, and a fresh launcher picks it up.
        Activity a = built(Roms.make(tmp.getRoot(), "AZEE", 17));
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 19));
        Files.createDirectories(new File(Screen.files(), "rom").toPath());
        Files.copy(rom.toPath(), new File(Screen.files(), "rom/azee.nds").toPath());
        a = Screen.launcher();
        byte[] elf = new byte[64];
        // A 64-bit little-endian ELF shared-object header with machine 62, x86-64, must be
        // refused; changing byte 18 to 183, AArch64, makes the same header acceptable.
        elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[16] = 3; elf[18] = 62;
        File x86 = tmp.newFile("x86.so");
        Files.write(x86.toPath(), elf);
        Screen.tap(a, "Use a game module built on a PC");
        Screen.answer(a, x86);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("That file is not a game module"));
        Screen.tap(a, "OK");
        elf[18] = (byte) 183;
        File arm = tmp.newFile("arm.so");
        Files.write(arm.toPath(), elf);
        Screen.tap(a, "Use a game module built on a PC");
        Screen.answer(a, arm);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Game module ready"));
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Start game"));
    }

    @Test
    public void saveImportChecksSizeAndExportCopies() throws Exception {
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 23)));
        Screen.tap(a, "OK");
        File small = tmp.newFile("small.sav");
        // A 100-byte save is refused with its size in the message; the 0x80000-byte (524288) save
        // below is accepted, and its marker byte 5 = 42 lets the export be compared byte for byte.
        Files.write(small.toPath(), new byte[100]);
        Screen.tap(a, "Save file");
        Screen.tap(a, "Import…");
        Screen.answer(a, small);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("That save is 100 bytes"));
        Screen.tap(a, "OK");
        byte[] data = new byte[0x80000];
        data[5] = 42;
        File good = tmp.newFile("good.sav");
        Files.write(good.toPath(), data);
        Screen.tap(a, "Save file");
        Screen.tap(a, "Import…");
        Screen.answer(a, good);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Save imported"));
        Screen.tap(a, "OK");
        File out = new File(tmp.getRoot(), "out.sav");
        Screen.tap(a, "Save file");
        Screen.tap(a, "Export…");
        Screen.answer(a, out);
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Save exported."));
        assertTrue(Arrays.equals(data, Files.readAllBytes(out.toPath())));
    }

    @Test
    public void settingsChangeTheirPreferences() throws Exception {
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 29)));
        Screen.tap(a, "OK");
        SharedPreferences p = Screen.prefs();
        Screen.tap(a, "Settings");
        Screen.tap(a, "Smooth picture");
        assertTrue(p.getBoolean("smooth", false));
        Screen.tap(a, "Resolution");
        Screen.tap(a, "3×");
        assertEquals(3, p.getInt("scale", 2));
        // The update toggle starts on, because UpdateCheck.enabled reads "update_check" with true
        // as the default, so one tap turns it off.
        Screen.tap(a, "Check GitHub for app updates");
        assertFalse(p.getBoolean("update_check", true));
        assertFalse(Screen.shown(a), Screen.shown(a).contains("Dual screen"));
    }

    @Test
    public void moveToSuiteExportsTheSaves() throws Exception {
        Activity a = built(Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 61)));
        Screen.tap(a, "OK");
        new File(Screen.files(), "saves").mkdirs();
        Files.write(new File(Screen.files(), "saves/azee.sav").toPath(), new byte[0x80000]);
        File bundle = new File(tmp.getRoot(), "bundle.zip");
        Screen.tap(a, "Move to suite");
        Screen.answer(a, bundle);
        // The two exported files are the save and manifest.json, the entries checked in the zip
        // below; the ROM is left out.
        assertTrue(Screen.shown(a), Screen.shown(a).contains("Exported 2 files for Phantom Tracks (ROM excluded)."));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(bundle)) {
            assertTrue(zip.getEntry("saves/azee.sav") != null && zip.getEntry("manifest.json") != null);
        }
    }
}
