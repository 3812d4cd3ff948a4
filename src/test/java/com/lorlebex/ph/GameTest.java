package com.lorlebex.ph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static GameActivity game(Activity launcher, String button) throws Exception {
        Screen.tap(launcher, button);
        return (GameActivity) Screen.started(launcher);
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static void openMenu(GameActivity g) throws Exception {
        Field menu = GameActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        ((PhMenu) menu.get(g)).open();
    }

    static void saveState(GameActivity g, int slot) throws Exception {
        Screen.prefs().edit().putInt("slot", slot).apply();
        openMenu(g);
        Screen.settle(g);
        Screen.tap(g, "Save to " + slot);
    }

    @Test
    public void startGameOpensTheGameScreenWithItsPad() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 7));
        GameActivity g = game(LauncherTest.built(rom), "Start game");
        assertFalse(g.isFinishing());
        assertTrue(find(g.getWindow().getDecorView(), DsPad.class) != null);
        assertTrue(find(g.getWindow().getDecorView(), FpsBadge.class) != null);
        assertEquals(new File(Screen.files(), "rom/azee.nds").getAbsolutePath(), g.getArguments()[0]);
    }

    @Test
    public void gameScreenWithoutRomCloses() {
        assertTrue(Robolectric.buildActivity(GameActivity.class).setup().get().isFinishing());
    }

    @Test
    public void menuSavesAStateAndQuitLeavesContinue() throws Exception {
        File rom = Roms.accept(Roms.make(tmp.getRoot(), "AZEE", 9));
        Activity launcher = LauncherTest.built(rom);
        GameActivity g = game(launcher, "Start game");
        openMenu(g);
        Screen.settle(g);
        assertTrue(Screen.shown(g), Screen.shown(g).contains("\n1  empty\n"));
        Screen.tap(g, "Save to 1");
        String state = new String(Files.readAllBytes(new File(Screen.files(), "states/slot-01.state").toPath()));
        CRC32 id = new CRC32();
        id.update(Files.readAllBytes(rom.toPath()));
        assertTrue(state, state.startsWith("rom " + id.getValue() + "\n"));
        openMenu(g);
        Screen.settle(g);
        assertFalse(Screen.shown(g).contains("\n1  empty\n"));
        Screen.tap(g, "Quit the game");
        Screen.tap(g, "Quit");
        assertTrue(g.isFinishing());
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
        openMenu(g);
        Screen.settle(g);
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
        assertEquals(View.VISIBLE, find(g.getWindow().getDecorView(), FpsBadge.class).getVisibility());
        DsPad pad = (DsPad) find(g.getWindow().getDecorView(), DsPad.class);
        Object menuTool = null;
        Field controls = DsPad.class.getDeclaredField("controls");
        controls.setAccessible(true);
        for (Object c : (List<?>) controls.get(pad)) {
            Field id = c.getClass().getDeclaredField("id");
            id.setAccessible(true);
            if ("menu".equals(id.get(c))) menuTool = c;
        }
        Method cx = DsPad.class.getDeclaredMethod("cx", menuTool.getClass()),
                cy = DsPad.class.getDeclaredMethod("cy", menuTool.getClass());
        cx.setAccessible(true);
        cy.setAccessible(true);
        float x = (float) cx.invoke(pad, menuTool), y = (float) cy.invoke(pad, menuTool);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Screen.settle(g);
        assertTrue(Screen.shown(g), Screen.shown(g).contains("SAVE STATES"));
    }
}
