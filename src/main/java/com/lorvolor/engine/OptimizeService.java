/*
 * Runs a game build in a foreground service and reports its progress through static fields and a
 * notification. A caller uses start to set the shared state and launch the service, and
 * onStartCommand enters the foreground and starts a worker thread. That thread recompiles the ROM,
 * then builds the module with clang, and if either step fails it builds again with the quick
 * compiler. Every two seconds a main-thread tick refreshes the notification from stage and
 * progress() until running is cleared. The outcome is handed back on the main thread, which posts
 * the final notification and stops the service.
 */
package com.lorvolor.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

/** Builds the game in a foreground service, showing the progress in its notification. */
public class OptimizeService extends Service {
    private static final String CHANNEL = "optimise";
    private static final int ID = 7;
    static final String EXTRA_GAME_ID = "game_id";

    static volatile String activeGameId = "";
    /** Written by the build thread, read by the settings screen. */
    static volatile String stage = "";
    /**
     * Null while a build is under way. An empty string means clang succeeded, and any other value
     * is the message shown in the final notification.
     */
    static volatile String result;
    /**
     * Wall-clock time of the last build in milliseconds, from the worker's start to the end of the
     * fallback and stamping.
     */
    static volatile long millis;
    private static volatile boolean running;

    static void start(Context c) {
        start(c, GameConfig.of(c));
    }

    static void start(Context c, GameConfig cfg) {
        // A call made while a build is running does nothing, so it never restarts or joins the
        // current build.
        if (running) return;
        running = true;
        activeGameId = cfg.gameId;
        result = null;
        stage = "Recompiling your ROM…";
        Intent i = new Intent(c, OptimizeService.class).putExtra(EXTRA_GAME_ID, cfg.gameId);
        c.startForegroundService(i);
    }

    static boolean running() {
        return running;
    }

    /** Rough percentage across both phases, for the settings bar. */
    static int progress() {
        int p = GameOptimizer.progress;
        // Outside the clang phase, the quick-compiler fallback included, this returns a flat 2.
        // In the clang phase it maps GameOptimizer.progress into 5..100. For example, p=40 gives
        // 5+3800/100=43, p=100 gives 100, and a negative p is clamped to give 5.
        return stage.startsWith("Compiling the game with clang") ? 5 + Math.max(0, p) * 95 / 100 : 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification note(GameConfig cfg, String text, boolean ongoing, int progress) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        b.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(cfg.shortTitle).setContentText(text)
                .setOngoing(ongoing).setOnlyAlertOnce(true);
        // A negative progress leaves out the bar; the final notification uses this.
        if (progress >= 0) b.setProgress(100, progress, false);
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a system restart, so the last activeGameId is used to pick a config
        // for the foreground notification.
        String gid = intent != null ? intent.getStringExtra(EXTRA_GAME_ID) : activeGameId;
        GameConfig cfg = GameRegistry.of(this).byId(gid);
        activeGameId = cfg.gameId;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Game build", NotificationManager.IMPORTANCE_LOW));
        // Enter the foreground even when about to stop, as startForegroundService requires.
        Notification first = note(cfg, "Building the game…", true, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, first, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, first);
        if (intent == null) {
            // Restarted by the system with nothing to build.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Marks the build as running for the tick and for callers of running(), including when
        // start() was not the caller.
        running = true;
        Handler ui = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The tick stops rescheduling itself once the final main-thread post clears
                // running.
                if (!running) return;
                nm.notify(ID, note(cfg, stage + " " + progress() + "%", true, progress()));
                ui.postDelayed(this, 2000);
            }
        };
        ui.postDelayed(tick, 2000);
        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            File filesDir = GameRegistry.filesDir(this, cfg);
            File rom = new File(filesDir, cfg.romRelPath);
            File module = new File(filesDir, "game/" + cfg.moduleLibName);
            // Creates the game/ directory so the builders can write the module file into it.
            module.getParentFile().mkdirs();
            // Recompile from the ROM first, then build the module with clang.
            String rebuilt = GameBuilder.run(this, cfg, rom, module, false);
            long tic = System.currentTimeMillis();
            BugReport.buildLog(this, cfg, "recompile " + (rebuilt == null ? "done" : "failed: " + rebuilt)
                    + " in " + (tic - t0) + " ms");
            // err holds the first failure. When the recompile fails, clang is skipped and control
            // goes straight to the fallback.
            String err = rebuilt;
            if (err == null) {
                stage = "Compiling the game with clang…";
                err = GameOptimizer.run(this, cfg, module);
            }
            String outcome;
            if (err == null) {
                outcome = "";
            } else {
                // Fall back to the quick compiler (TinyCC).
                String failed = rebuilt == null ? "clang" : "recompile";
                BugReport.buildLog(this, cfg, failed + " build failed, TinyCC instead: " + err);
                stage = "Compiling the game (quick compiler)…";
                // The fallback runs GameBuilder again from the ROM with true, the quick-compiler
                // path, and its own null-or-message result decides the outcome text.
                String tcc = GameBuilder.run(this, cfg, rom, module, true);
                outcome = tcc == null ? "Built with the quick compiler (" + failed + " failed: " + err + ")"
                        : "The game could not be built: " + tcc;
            }
            // The clang working directory is removed whatever the outcome.
            GameBuilder.deleteTree(GameOptimizer.dir(this, cfg));
            // The build is stamped only if the module file exists and the outcome is empty (clang)
            // or starts with "Built" (quick compiler). The "could not be built" message matches
            // neither.
            if (module.isFile() && (outcome.isEmpty() || outcome.startsWith("Built")))
                GameBuilder.stamp(this, cfg);
            millis = System.currentTimeMillis() - t0;
            BugReport.buildLog(this, cfg, "game build finished in " + millis + " ms: "
                    + (outcome.isEmpty() ? "clang" : outcome));
            String done = outcome;
            // result is written before running is cleared. Because both are volatile, a reader
            // that sees running false also sees the result.
            ui.post(() -> {
                result = done;
                running = false;
                // Removes the ongoing foreground notification, then posts a non-ongoing one under
                // the same ID so it stays after the service stops.
                stopForeground(true);
                // Whole seconds by integer division: 83500 ms shows as "83 s".
                nm.notify(ID, note(cfg, done.isEmpty() ? "The game is ready (built in " + millis / 1000 + " s)."
                        : done, false, -1));
                stopSelf();
            });
        }).start();
        return START_NOT_STICKY;
    }
}
