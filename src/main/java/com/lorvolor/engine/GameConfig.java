/*
 * Holds one game's fixed settings as final public fields, filled once from a chained Builder whose
 * build() hands itself to the private constructor. That constructor turns null or empty values of
 * a few fields into defaults. The engine reaches the instance only through of(), which requires
 * the Application to implement Provider. The ROM methods use builtRomSha1, shell and romGroups to
 * work out which group is active, which SHA-1s an import may match, and which release label the
 * help and error texts embed.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-game settings read by the engine. The game's Application implements
 * {@link Provider} and returns an instance built with {@link Builder}.
 */
public final class GameConfig {

    /** Implemented by the Application to hand its GameConfig to the engine. */
    public interface Provider {
        GameConfig gameConfig();
    }

    /** Hooks for an optional achievements entry. */
    public interface AchievementsHandler {
        /** Menu label for the achievements read natively when useNative, else from fallbackFile. */
        String menuLabel(File fallbackFile, boolean useNative);
        /** Shows the achievements dialog; onChanged runs after the achievements are reset. */
        void show(Activity act, File fallbackFile, boolean useNative, Runnable onChanged);
    }

    // ---- Identity -----------------------------------------------------
    /** App-internal game id. Empty for a single-game APK; in a multi-game
     *  suite the game's files live under files/games/<gameId>/. See
     *  GameRegistry.filesDir. */
    public final String gameId;
    /** Accent color. */
    public final int accentColor;
    /** Library name of the main native library ("main" when unset). */
    public final String mainLibName;
    /** Asset dir of the builder files; falls back to builderLibName when unset. */
    public final String builderAssetDir;
    /** Self-building flavor: the game is built on the device from the user's own ROM. */
    public final boolean shell;

    // ---- Version / update ---------------------------------------------
    public final int versionCode;
    /**
     * Joined with commit by versionLabel(); neither field gets a null substitute in the
     * constructor.
     */
    public final String versionName;
    public final String commit;
    /** Repository the updater checks ("" when unset). */
    public final String updateRepo;
    /** SHA-1 of the ROM this APK was built for ("" when unset). */
    public final String builtRomSha1;

    // ---- Identity: titles, flavor text ---------------------------------
    /** Full game title. */
    public final String title;
    /** Short game name used in help and error texts. */
    public final String shortTitle;
    /** Line under the launcher title. */
    public final String subtitle;
    /** Game name used in issue reports. */
    public final String reportGameName;

    // ---- Identity: tech endpoints / branding ---------------------------
    public final String issuesUrl;
    /** Release asset name the updater downloads. */
    public final String updaterApkName;
    /** Release tag prefix for the updater ("" when unset). */
    public final String updaterTagPrefix;
    public final String updaterUserAgent;
    /**
     * Used by GameOptimizer.run as the Android log tag for its per-file compile times.
     */
    public final String logTagOpt;
    public final String logTagGame;
    /** SharedPreferences file name. */
    public final String prefsName;

    // ---- In-package layout ---------------------------------------------
    /** App-private paths for the imported ROM and the save. */
    public final String romRelPath;
    public final String saveRelPath;
    /** File name used when exporting the save. */
    public final String exportSaveName;
    /** Save size in bytes. */
    public final int saveSize;
    /** Soname of the compiled game module. */
    public final String moduleLibName;
    /** Library name of the builder. */
    public final String builderLibName;
    /** Game code of the European release ("" when unset). */
    public final String europeGameCode;

    // ---- GPU/wide-screen defaults --------------------------------------
    /** Default for the GPU-related settings. */
    public final boolean gpuDefault;

    // ---- ROM identity ---------------------------------------------------
    /** A labelled release and the SHA-1s of its accepted dumps. */
    public static final class RomGroup {
        /**
         * Returned by activeReleaseLabel() when this group is the active one.
         */
        public final String label;
        /**
         * Matched with case-sensitive String.equals, so entries must use the same letter case as
         * the hashes they are compared with.
         */
        public final String[] sha1s;
        /**
         * Stores the passed array itself, not a copy, so later writes to that array show through
         * this group and through acceptedRomSha1s().
         */
        public RomGroup(String label, String[] sha1s) { this.label = label; this.sha1s = sha1s; }
    }
    /** Supported releases. */
    public final RomGroup[] romGroups;
    /** Release label used when no single group is active. */
    public final String allReleasesLabel;
    /** Example dump name used in the migrate message. */
    public final String migrateRomExample;
    /** Package names of older installs (empty when unset). */
    public final String[] legacyPackages;
    /** Label of the mic sample button. */
    public final String micSampleLabel;
    /** Help text for per-game button actions. */
    public final String buttonActionsHelp;
    /** Extra note about OpenGL. */
    public final String openglNote;
    /** Help text for wide-screen mode. */
    public final String wideHelp;

    /** Per-game launcher activity. */
    public final Class<? extends NtrLauncherActivity> launcherActivityClass;
    /** Per-game play activity. */
    public final Class<? extends NtrGameActivity> gameActivityClass;

    /** Creates the launcher background drawable. */
    public interface BackgroundFactory { Drawable create(Context ctx); }
    /**
     * The Builder gives this no default, so it stays null unless a factory is set.
     */
    public final BackgroundFactory backgroundFactory;

    /** Achievements hooks (may be null). */
    public final AchievementsHandler achievementsHandler;

    /**
     * Copies every builder value. Only gameId, mainLibName, builderAssetDir, updateRepo,
     * builtRomSha1, updaterTagPrefix and legacyPackages are guarded. A setter called with null
     * therefore leaves other fields, such as title, null.
     */
    private GameConfig(Builder b) {
        gameId = b.gameId != null ? b.gameId : "";
        accentColor = b.accentColor;
        // Null or empty both fall back to "main", so mainLibName("") still yields a usable library
        // name.
        mainLibName = b.mainLibName != null && !b.mainLibName.isEmpty() ? b.mainLibName : "main";
        // An empty or null asset dir reuses builderLibName, so with Builder defaults
        // builderAssetDir becomes "ntrbuild". If builderLibName was set to null as well, the
        // result is null.
        builderAssetDir = b.builderAssetDir != null && !b.builderAssetDir.isEmpty()
                ? b.builderAssetDir : b.builderLibName;
        shell = b.shell;
        versionCode = b.versionCode;
        versionName = b.versionName;
        commit = b.commit;
        // These guards keep updateRepo and builtRomSha1 non-null. activeRomGroup can then call
        // builtRomSha1.isEmpty() without a null check, and GameRegistry.filesDir does the same
        // with gameId.
        updateRepo = b.updateRepo != null ? b.updateRepo : "";
        builtRomSha1 = b.builtRomSha1 != null ? b.builtRomSha1 : "";
        title = b.title;
        shortTitle = b.shortTitle;
        subtitle = b.subtitle;
        reportGameName = b.reportGameName;
        issuesUrl = b.issuesUrl;
        updaterApkName = b.updaterApkName;
        updaterTagPrefix = b.updaterTagPrefix != null ? b.updaterTagPrefix : "";
        updaterUserAgent = b.updaterUserAgent;
        logTagOpt = b.logTagOpt;
        logTagGame = b.logTagGame;
        prefsName = b.prefsName;
        romRelPath = b.romRelPath;
        saveRelPath = b.saveRelPath;
        exportSaveName = b.exportSaveName;
        saveSize = b.saveSize;
        moduleLibName = b.moduleLibName;
        builderLibName = b.builderLibName;
        europeGameCode = b.europeGameCode;
        gpuDefault = b.gpuDefault;
        romGroups = b.romGroups;
        allReleasesLabel = b.allReleasesLabel;
        migrateRomExample = b.migrateRomExample;
        // A null legacy list becomes a zero-length array, so callers can loop over legacyPackages
        // without a null check.
        legacyPackages = b.legacyPackages != null ? b.legacyPackages : new String[0];
        micSampleLabel = b.micSampleLabel;
        buttonActionsHelp = b.buttonActionsHelp;
        openglNote = b.openglNote;
        wideHelp = b.wideHelp;
        launcherActivityClass = b.launcherActivityClass;
        gameActivityClass = b.gameActivityClass;
        backgroundFactory = b.backgroundFactory;
        achievementsHandler = b.achievementsHandler;
    }

    /**
     * With Builder defaults this gives "0.1.0 (local)".
     */
    public String versionLabel() { return versionName + " (" + commit + ")"; }

    /** The ROM group containing builtRomSha1; null for a shell build, when
     *  builtRomSha1 is unset or when no group contains it. */
    public RomGroup activeRomGroup() {
        // A shell build is never tied to one release, so it falls through to the union of all
        // groups in acceptedRomSha1s. An unset builtRomSha1 has the same effect.
        if (shell || builtRomSha1.isEmpty() || romGroups == null) return null;
        // Groups are scanned in array order and the first one listing the hash wins. With groups
        // USA{a,b} and Europe{c}, builtRomSha1 "c" returns the Europe group.
        for (RomGroup g : romGroups)
            for (String s : g.sha1s) if (s.equals(builtRomSha1)) return g;
        return null;
    }

    /** SHA-1s accepted for import: the active group's, otherwise those of all groups. */
    public String[] acceptedRomSha1s() {
        RomGroup g = activeRomGroup();
        // Returns the group's own array, so a caller that writes into the result changes the
        // group.
        if (g != null) return g.sha1s;
        // Flattens all groups in order and keeps duplicates. With no groups the result is empty,
        // and isSupportedRom then rejects every hash.
        List<String> all = new ArrayList<>();
        if (romGroups != null)
            for (RomGroup group : romGroups)
                for (String s : group.sha1s) all.add(s);
        return all.toArray(new String[0]);
    }

    /** True if the SHA-1 is one of the accepted dumps. */
    public boolean isSupportedRom(String sha1) {
        // A null hash is rejected here before any equals call.
        if (sha1 == null) return false;
        // Recomputes the accepted list on every call. With USA{a,b} and Europe{c} and no active
        // group, "b" is accepted. If the build is tied to Europe, only "c" is accepted.
        for (String s : acceptedRomSha1s()) if (s.equals(sha1)) return true;
        return false;
    }

    /** Label of the active release, or allReleasesLabel when none is active. */
    public String activeReleaseLabel() {
        RomGroup g = activeRomGroup();
        // In a shell build this is always allReleasesLabel, "USA or Europe" unless set.
        return g != null ? g.label : allReleasesLabel;
    }

    /** Help text for choosing a ROM. */
    public String romHelpText() {
        // For shortTitle "Game" on a non-shell build tied to a group labelled "Europe", the text
        // begins "Choose your own dump of Game (Europe). It must match the release this APK was
        // built for."
        return "Choose your own dump of " + shortTitle + " (" + activeReleaseLabel() + "). "
            + (shell ? "The game is then built from it on this phone. "
                     : "It must match the release this APK was built for. ")
            + "It is copied into the app's storage; nothing from the game is downloaded. "
            + "A save from melonDS (.sav) can be imported afterwards under Save file.";
    }

    /** Message for a ROM that is not supported. */
    public String unsupportedRomMessage(String sha1) {
        // The hash is printed as passed, including the text "null" when sha1 is null.
        return "That file is not a supported " + shortTitle
            + " dump (" + activeReleaseLabel() + ").\n"
            + "This file's SHA-1: " + sha1;
    }

    /** The GameConfig supplied by the Application. */
    public static GameConfig of(Context c) {
        // Looks up the application context so any Activity, Service or other Context resolves to
        // the same Provider.
        Context app = c.getApplicationContext();
        // Fails fast with the Application's toString in the message, rather than returning null to
        // callers that dereference the config at once.
        if (!(app instanceof Provider))
            throw new IllegalStateException(
                    "Application must implement GameConfig.Provider: " + app);
        // Nothing is cached here; each call returns whatever the Provider's gameConfig() returns.
        return ((Provider) app).gameConfig();
    }

    /** Fluent builder. */
    public static final class Builder {
        /**
         * These initial values apply when a setter is never called, so a Builder used only for
         * title and romGroups still yields a complete config.
         */
        private String gameId = ""; private int accentColor = 0xfff5a524;
        private String mainLibName = "main"; private String builderAssetDir = ""; private boolean shell;
        private int versionCode; private String versionName = "0.1.0", commit = "local";
        private String updateRepo = ""; private String builtRomSha1 = "";
        private String title = "", shortTitle = "", subtitle = "Nintendo DS \u00b7 native Android port", reportGameName = "";
        private String issuesUrl = "";
        private String updaterApkName = "", updaterTagPrefix = "", updaterUserAgent = "";
        private String logTagOpt = "NtrOpt", logTagGame = "NtrGame";
        private String prefsName = "ntr_pad";
        private String romRelPath = "rom/game.nds", saveRelPath = "saves/game.sav";
        private String exportSaveName = "game.sav";
        /**
         * 0x80000 bytes is 524288, so the default save is 512 KiB.
         */
        private int saveSize = 0x80000;
        private String moduleLibName = "libgame.so", builderLibName = "ntrbuild", europeGameCode = "";
        private boolean gpuDefault = true;
        private RomGroup[] romGroups = new RomGroup[0];
        private String allReleasesLabel = "USA or Europe";
        private String migrateRomExample = "your patched dump";
        private String[] legacyPackages = new String[0];
        private String micSampleLabel = "Blow sample button";
        private String buttonActionsHelp = "", openglNote = "";
        private String wideHelp = "With OpenGL or Compute, shows more of the world at the sides.";
        private Class<? extends NtrLauncherActivity> launcherActivityClass;
        private Class<? extends NtrGameActivity> gameActivityClass;
        private BackgroundFactory backgroundFactory;
        private AchievementsHandler achievementsHandler;

        /**
         * Every setter stores its argument unchanged, including null, and returns this for
         * chaining. Only the constructor substitutes defaults, and only for some fields.
         */
        public Builder gameId(String s) { gameId = s; return this; }
        public Builder accentColor(int c) { accentColor = c; return this; }
        public Builder mainLibName(String s) { mainLibName = s; return this; }
        public Builder builderAssetDir(String s) { builderAssetDir = s; return this; }
        public Builder shell(boolean b) { shell = b; return this; }
        public Builder versionCode(int n) { versionCode = n; return this; }
        public Builder versionName(String s) { versionName = s; return this; }
        public Builder commit(String s) { commit = s; return this; }
        public Builder updateRepo(String s) { updateRepo = s; return this; }
        public Builder builtRomSha1(String s) { builtRomSha1 = s; return this; }
        public Builder title(String s) { title = s; return this; }
        public Builder shortTitle(String s) { shortTitle = s; return this; }
        public Builder subtitle(String s) { subtitle = s; return this; }
        public Builder reportGameName(String s) { reportGameName = s; return this; }
        public Builder issuesUrl(String s) { issuesUrl = s; return this; }
        public Builder updaterApkName(String s) { updaterApkName = s; return this; }
        public Builder updaterTagPrefix(String s) { updaterTagPrefix = s; return this; }
        public Builder updaterUserAgent(String s) { updaterUserAgent = s; return this; }
        public Builder logTagOpt(String s) { logTagOpt = s; return this; }
        public Builder logTagGame(String s) { logTagGame = s; return this; }
        public Builder prefsName(String s) { prefsName = s; return this; }
        public Builder romRelPath(String s) { romRelPath = s; return this; }
        public Builder saveRelPath(String s) { saveRelPath = s; return this; }
        public Builder exportSaveName(String s) { exportSaveName = s; return this; }
        public Builder saveSize(int n) { saveSize = n; return this; }
        public Builder moduleLibName(String s) { moduleLibName = s; return this; }
        public Builder builderLibName(String s) { builderLibName = s; return this; }
        public Builder europeGameCode(String s) { europeGameCode = s; return this; }
        public Builder gpuDefault(boolean b) { gpuDefault = b; return this; }
        /**
         * A call with no arguments sets an empty array, which makes acceptedRomSha1s empty. An
         * explicit null array is kept, and the null checks in activeRomGroup and acceptedRomSha1s
         * cover that case.
         */
        public Builder romGroups(RomGroup... g) { romGroups = g; return this; }
        public Builder allReleasesLabel(String s) { allReleasesLabel = s; return this; }
        public Builder migrateRomExample(String s) { migrateRomExample = s; return this; }
        /**
         * An explicit null here is turned into an empty array by the constructor.
         */
        public Builder legacyPackages(String... s) { legacyPackages = s; return this; }
        public Builder micSampleLabel(String s) { micSampleLabel = s; return this; }
        public Builder buttonActionsHelp(String s) { buttonActionsHelp = s; return this; }
        public Builder openglNote(String s) { openglNote = s; return this; }
        public Builder wideHelp(String s) { wideHelp = s; return this; }
        public Builder launcherActivityClass(Class<? extends NtrLauncherActivity> c) { launcherActivityClass = c; return this; }
        public Builder gameActivityClass(Class<? extends NtrGameActivity> c) { gameActivityClass = c; return this; }
        public Builder backgroundFactory(BackgroundFactory f) { backgroundFactory = f; return this; }
        public Builder achievementsHandler(AchievementsHandler h) { achievementsHandler = h; return this; }
        /**
         * Each call builds a new GameConfig from the builder's current state, so a builder can be
         * changed and built again. Arrays passed to setters are shared by every config built from
         * them.
         */
        public GameConfig build() { return new GameConfig(this); }
    }
}
