/*
 * Keeps the ordered, unmodifiable list of GameConfigs an APK offers and maps a game id back to its
 * config, falling back to the first entry. of() gets the registry from the Application, wrapping a
 * lone GameConfig.Provider in a one-entry registry. filesDir() uses the registry's size to decide
 * whether a game's files get their own games/<gameId> subdirectory.
 */
package com.lorvolor.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The games held by this APK. A single-game APK has one entry; a multi-game
 * suite has several, and each game's files are kept apart by {@link #filesDir}.
 */
public final class GameRegistry {

    /** Implemented by the Application of a multi-game APK. */
    public interface Provider {
        GameRegistry gameRegistry();
    }

    private final List<GameConfig> games;

    public GameRegistry(GameConfig... games) {
        // Arrays.asList is a view over the passed array, so later writes to that array show
        // through; the List constructor copies instead.
        this.games = Collections.unmodifiableList(Arrays.asList(games));
    }
    public GameRegistry(List<GameConfig> games) {
        this.games = Collections.unmodifiableList(new ArrayList<>(games));
    }

    public List<GameConfig> games() { return games; }
    public boolean isSuite() { return games.size() > 1; }

    /** The first game. */
    public GameConfig defaultGame() {
        if (games.isEmpty()) throw new IllegalStateException("GameRegistry is empty");
        return games.get(0);
    }

    /** The game with this gameId, or defaultGame() for a null, empty or unknown id. */
    public GameConfig byId(String gameId) {
        if (gameId != null && !gameId.isEmpty())
            for (GameConfig g : games) if (gameId.equals(g.gameId)) return g;
        return defaultGame();
    }

    /** The registry supplied by the Application. */
    public static GameRegistry of(android.content.Context c) {
        android.content.Context app = c.getApplicationContext();
        // An Application implementing both providers is treated as a suite, because
        // GameRegistry.Provider is checked first.
        if (app instanceof Provider) return ((Provider) app).gameRegistry();
        // Single-game APK: a registry holding just its GameConfig
        if (app instanceof GameConfig.Provider)
            return new GameRegistry(((GameConfig.Provider) app).gameConfig());
        throw new IllegalStateException(
                "Application must implement GameRegistry.Provider: " + app);
    }

    /** Root for the game's files: games/<gameId>/ under filesDir in a suite,
     *  the filesDir root otherwise. */
    public static File filesDir(android.content.Context c, GameConfig cfg) {
        File root = c.getFilesDir();
        GameRegistry reg = of(c);
        return filesDir(root, reg.isSuite(), cfg);
    }
    static File filesDir(File rootFilesDir, boolean suite, GameConfig cfg) {
        // In a suite, a config with gameId "alpha" gets files/games/alpha. A single-game APK uses
        // the files root even when its gameId is set.
        if (!suite || cfg == null || cfg.gameId.isEmpty()) return rootFilesDir;
        return new File(rootFilesDir, "games/" + cfg.gameId);
    }
}
