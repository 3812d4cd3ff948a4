/*
 * Supplies this game's settings to the shared LorvoLor engine by overriding its createGameConfig
 * hook with one fluent GameConfig.Builder chain. The accepted ROM hashes sit in a static RomGroup
 * that the builder receives as its only ROM group. Launcher and game screens are named by class,
 * and the launcher background is produced by a factory lambda. The achievements menu entry and
 * dialog are delegated to PhAchievementsUi through an anonymous handler, so this class keeps no
 * state of its own beyond the hash list.
 */
package com.lorlebex.ph;

import android.app.Activity;

import com.lorvolor.engine.GameConfig;
import com.lorvolor.engine.NtrApplication;
import com.lorvolor.engine.NtrLauncherActivity;

import java.io.File;

/* The Legend of Zelda: Phantom Hourglass -- app-level GameConfig.
 *
 * Wires the per-game values into the shared LorvoLor engine. All accepted
 * USA and Europe dumps, clean or patched, are declared as a single RomGroup. */
public final class PhApplication extends NtrApplication {

    // SHA-1 hashes of the accepted ROM dumps.
    private static final GameConfig.RomGroup KNOWN = new GameConfig.RomGroup(
        "USA or Europe, clean or patched",
        new String[] {
            "4c8f52dd719918bbcd46e73a8bae8628139c1b85",
            "106ea240a9247d36dda67336439667898abbb98e",
            "7e0d26d143992f1eee182b24f1abb9e7f038eacf",
            "2e61c66d449c64e4d79a4b8694712803f45878c1",
            "8915d99da2dd99bd2c05bc7a79fd2660a5e8ce5e",
            "02be55db55cf254bd064d2b3eb368b92a5b4156d",
            "8e3bbda6056c47f06fecf1a06d9f144a19283d88",
        });

    /**
     * Each call builds a fresh GameConfig from literal values plus the shared KNOWN group, so
     * repeated calls yield equal settings.
     */
    @Override
    protected GameConfig createGameConfig() {
        // build() runs only after every setter in the chain, so a value added after it would not
        // reach the config. The title carries a newline to split across two lines, while
        // shortTitle holds the same name on one line.
        return new GameConfig.Builder()
            .shell(/* isShell */ true)
            .versionCode(497880)
            .versionName("0.5.2")
            .commit("445c31a")
            .updateRepo("example-user/phantom-tracks")
            .builtRomSha1("")
            .title("The Legend of Zelda\nPhantom Hourglass")
            .shortTitle("Phantom Hourglass")
            .reportGameName("Phantom Hourglass Recomp")
            .issuesUrl("https://git.example/example-user/phantom-tracks/issues/new")
            .updaterApkName("PhantomHourglass.apk")
            .updaterTagPrefix("ph-v")
            .updaterUserAgent("PhantomHourglassRecomp-updater")
            .logTagOpt("PHOpt")
            .logTagGame("PHGame")
            .prefsName("ph_pad")
            .romRelPath("rom/azee.nds")
            .saveRelPath("saves/azee.sav")
            .exportSaveName("PhantomHourglass.sav")
            .saveSize(0x80000)
            .moduleLibName("libph_game.so")
            .builderLibName("phbuild")
            .europeGameCode("AZEP")
            .gpuDefault(true)
            .romGroups(KNOWN)
            .allReleasesLabel("USA or Europe, clean or patched")
            .migrateRomExample("your D-pad patched dump")
            .micSampleLabel("Blow sample button")
            .buttonActionsHelp(
                "A talks, picks up and attacks what is in front of Link; B "
                + "swings the sword, Y + B spins, A + a direction rolls, the "
                + "D-pad runs (Y + D-pad walks), Select + D-pad opens the "
                + "menus. Works with a controller and the on-screen buttons. "
                + "(A ROM with a D-pad patch keeps its own.)")
            .openglNote(
                "Compute draws the game at higher resolution with accurate 3D. "
                + "OpenGL is much faster on older phones, but some 3D can flicker. "
                + "Software uses the DS's native picture.")
            .wideHelp(
                "With OpenGL or Compute, shows more of the world at the sides. "
                + "Some objects may appear late at the edges.")
            .launcherActivityClass(NtrLauncherActivity.class)
            .gameActivityClass(GameActivity.class)
            .backgroundFactory(ctx ->
                ctx.getDrawable(R.drawable.launcher_background))
            // Achievements entry in the launcher menu, shown with a progress summary.
            .achievementsHandler(new GameConfig.AchievementsHandler() {
                // Wraps PhAchievementsUi's summary text in "Achievements (...)", passing the
                // file and native flag through unchanged, so the label tracks whatever
                // progress that summary reports.
                @Override public String menuLabel(File fallbackFile,
                        boolean useNative) {
                    return "Achievements ("
                        + PhAchievementsUi.summaryText(fallbackFile, useNative)
                        + ")";
                }
                // Forwards all four arguments to PhAchievementsUi.showDialog, including onChanged,
                // so whatever the dialog does with that callback reaches the launcher unchanged.
                @Override public void show(Activity activity, File fallbackFile,
                        boolean useNative, Runnable onChanged) {
                    PhAchievementsUi.showDialog(activity, fallbackFile,
                        useNative, onChanged);
                }
            })
            .build();
    }
}
