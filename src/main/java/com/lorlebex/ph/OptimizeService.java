package com.lorlebex.ph;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Builds the game library — the quick recompile, then the optimising build with clang — off the
 * UI thread, and stamps the result. Foreground, with live progress; if clang fails the game is
 * built with the quick compiler instead, with a note explaining why.
 */
public class OptimizeService extends Service {
    private static final int ID = 7;
    private static final String CHANNEL = "optimise";

    static volatile String stage = "";
    static volatile String result = null;          // null while running
    static volatile long millis = 0;               // how long the whole build took

    private static volatile boolean running = false;

    static void start(Context c) {
        // Setting running before the service starts makes a second tap a no-op. Clearing result
        // marks the build as in progress.
        if (running) return;
        running = true;
        result = null;
        stage = "Recompiling your ROM…";
        Intent i = new Intent(c, OptimizeService.class);
        c.startForegroundService(i);
    }

    static boolean running() { return running; }

    /** 0–100: the first 5% is the quick recompile, the rest is clang working through the game. */
    static int progress() {
        int o = GameOptimizer.progress;
        // Outside the clang phase, the quick-compiler fallback included, this holds at 2. In it, a
        // negative optimiser value counts as 0, and 40 maps to 5 + 40*95/100 = 43.
        return stage.startsWith("Compiling the game with clang") ? 5 + Math.max(0, o) * 95 / 100 : 2;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification note(String text, boolean ongoing, int percent) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Phantom Hourglass").setContentText(text)
                .setOngoing(ongoing).setOnlyAlertOnce(true);
        if (percent >= 0) b.setProgress(100, percent, false);
        return b.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Game build", NotificationManager.IMPORTANCE_LOW));
        Notification first = note("Building the game…", true, 0);
        // startForeground comes before the null-intent check, so the service is foreground before
        // it stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, first);
        // A null intent means a restart with no request, so the flag is cleared and the service
        // stops without building.
        if (intent == null) { running = false; stopSelf(); return START_NOT_STICKY; }
        running = true;

        // Tick the notification with the compiler's phase and progress, so the build visibly
        // moves — including hand-off from the quick recompile to clang, by itself.
        final Handler ui = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() {
            public void run() {
                // Once the finishing post clears running, the tick stops rescheduling itself.
                if (!running) return;
                nm.notify(ID, note(stage + " " + progress() + "%", true, progress()));
                ui.postDelayed(this, 2000);
            }
        };
        ui.postDelayed(tick, 2000);

        new Thread(() -> {
            long t0 = System.currentTimeMillis();
            File azee = new File(getFilesDir(), "rom/azee.nds");
            File so = new File(getFilesDir(), "game/libph_game.so");
            so.getParentFile().mkdirs();
            // 1) Quick recompile.
            String error = GameBuilder.run(this, azee, so, false);
            Log.i("PHOpt", "recompile " + (error == null ? "done" : "failed") + " in "
                    + (System.currentTimeMillis() - t0) + " ms");
            boolean recompiled = error == null;
            if (error == null) {
                // 2) Optimising build with clang.
                stage = "Compiling the game with clang…";
                error = GameOptimizer.run(this, so);
            }
            String outcome;
            if (error == null) {
                outcome = "";
            } else {
                String failed = recompiled ? "clang" : "recompile";
                Log.w("PHOpt", failed + " build failed, TinyCC instead: " + error);
                // Fall back to the quick compiler so the game stays playable, and report why.
                stage = "Compiling the game (quick compiler)…";
                String tcc = GameBuilder.run(this, azee, so, true);
                outcome = tcc == null ? "Built with the quick compiler (" + failed + " failed: " + error + ")"
                                      : "The game could not be built: " + tcc;
            }
            // The optimiser's working directory is removed whatever the outcome.
            GameBuilder.deleteTree(GameOptimizer.dir(this));
            // Stamps only when a library exists and the build succeeded, either with clang (empty
            // outcome) or with the quick fallback (starts with "Built"); the "could not be built"
            // message never stamps.
            if (so.isFile() && (outcome.isEmpty() || outcome.startsWith("Built")))
                GameBuilder.stamp(this);
            millis = System.currentTimeMillis() - t0;
            Log.i("PHOpt", "game build finished in " + millis + " ms: "
                    + (outcome.isEmpty() ? "clang" : outcome));
            String done = outcome;
            // Result and running change on the main thread, in the same order the tick checks
            // them.
            ui.post(() -> {
                result = done;
                running = false;
                stopForeground(true);
                // A percent of -1 leaves the progress bar off. Seconds truncate, so 2999 ms shows
                // as 2 s.
                nm.notify(ID, note(done.isEmpty()
                        ? "The game is ready (built in " + (millis / 1000) + " s)."
                        : done, false, -1));
                stopSelf();
            });
        }).start();
        return START_NOT_STICKY;
    }
}
