/*
 * The game screen's engine base, between SDL's activity and the game's own screen. It records what
 * the screen was given (display, window, surface, system bars) for the bug report, and turns the
 * launcher's migrate_slot and migrate_rom extras into the native game's arguments.
 */
package com.lorvolor.engine;

import android.os.Bundle;
import android.view.Display;

import org.libsdl.app.SDLActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base of a game's play activity. */
public abstract class NtrGameActivity extends SDLActivity {
    private static final StringBuilder LOG = new StringBuilder();

    /** What the game screen recorded in this process; empty when it recorded nothing. */
    public static String screenLog() {
        synchronized (LOG) { return LOG.toString(); }
    }

    static void record(String line) {
        synchronized (LOG) { LOG.append(line).append('\n'); }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Display d = getWindowManager().getDefaultDisplay();
        record("display " + d.getDisplayId() + " " + d.getName() + ", " + d.getRefreshRate() + " Hz");
        record("window flags 0x" + Integer.toHexString(getWindow().getAttributes().flags)
                + ", system bars 0x" + Integer.toHexString(getWindow().getDecorView().getSystemUiVisibility()));
    }

    /**
     * The game's arguments for a migration launch: the old ROM instead of the current one, the
     * migration build, and the save state slot to open.
     */
    protected String[] withMigration(String[] args) {
        int slot = getIntent() != null ? getIntent().getIntExtra("migrate_slot", 0) : 0;
        String rom = getIntent() != null ? getIntent().getStringExtra("migrate_rom") : null;
        if (slot <= 0 || rom == null || args.length == 0) return args;
        GameConfig cfg = GameConfig.of(this);
        List<String> out = new ArrayList<>(Arrays.asList(args));
        out.set(0, rom);
        out.addAll(Arrays.asList("--module", Migrate.module(GameRegistry.filesDir(this, cfg), cfg).getPath(),
                "--load-state", String.valueOf(slot)));
        return out.toArray(new String[0]);
    }
}
