/*
 * The engine's Application: hands the game's GameConfig to the engine as a GameConfig.Provider.
 * The game subclasses it and builds its config in createGameConfig, once per process.
 */
package com.lorvolor.engine;

import android.app.Application;

/** Base Application of a single-game APK. */
public abstract class NtrApplication extends Application implements GameConfig.Provider {
    private GameConfig config;

    /** Builds this game's settings. */
    protected abstract GameConfig createGameConfig();

    @Override
    public synchronized GameConfig gameConfig() {
        if (config == null) config = createGameConfig();
        return config;
    }
}
