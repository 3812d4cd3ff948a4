/*
 * Runs an on-device clang and lld build of the C sources left in the game's opt/gen directory,
 * then swaps the result in for the game module. available() and pending() report whether the tools
 * ship as APK native libraries and whether sources are waiting. run() compiles the files in
 * parallel into opt/obj. It then links them, plus leftover TinyCC objects in hot mode, to a side
 * file, renames that over the module and deletes the opt directory. The static progress field is
 * written by the worker threads for a polling thread to read.
 */
package com.lorvolor.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Optimised build: compiles the generated C with clang at {@link #LEVEL} and
 * links it into the game module. Only available when the clang/lld tools are
 * shipped as native libraries in the APK.
 */
final class GameOptimizer {

    /** Optimisation level passed to clang. */
    static final String LEVEL = "-O2";

    /** Progress in percent while running, -1 otherwise. */
    static volatile int progress = -1;

    private GameOptimizer() {}

    static File dir(android.content.Context c) { return dir(c, GameConfig.of(c)); }
    /**
     * Placed under the game's own files root, so in a suite each game's opt directory is separate.
     */
    static File dir(android.content.Context c, GameConfig cfg) {
        return new File(GameRegistry.filesDir(c, cfg), "opt");
    }
    /**
     * The tools are shipped as .so files so they land in nativeLibraryDir, from which they are
     * executed directly.
     */
    private static File lib(android.content.Context c, String n) {
        return new File(c.getApplicationInfo().nativeLibraryDir, n);
    }

    static boolean available(android.content.Context c) {
        // Accepts either the single combined binary or both separate clang and lld binaries; clang
        // alone is not enough.
        return lib(c, "libllvm.so").isFile()
            || (lib(c, "libclang_exe.so").isFile() && lib(c, "liblld_exe.so").isFile());
    }

    static boolean pending(android.content.Context c) { return pending(c, GameConfig.of(c)); }
    static boolean pending(android.content.Context c, GameConfig cfg) {
        // run() deletes the whole opt directory after a successful link, so pending() turns false
        // once the optimised module is in place.
        return available(c) && new File(dir(c, cfg), "gen").isDirectory();
    }

    private static java.util.List<String> clang(android.content.Context c) {
        // When libllvm.so exists it is preferred, and the tool name is passed as its first
        // argument to select clang.
        File multi = lib(c, "libllvm.so");
        if (multi.isFile())
            return new java.util.ArrayList<>(java.util.Arrays.asList(multi.getPath(), "clang"));
        return new java.util.ArrayList<>(java.util.Arrays.asList(lib(c, "libclang_exe.so").getPath()));
    }
    private static java.util.List<String> lld(android.content.Context c) {
        File multi = lib(c, "libllvm.so");
        if (multi.isFile())
            return new java.util.ArrayList<>(java.util.Arrays.asList(multi.getPath(), "ld.lld"));
        return new java.util.ArrayList<>(java.util.Arrays.asList(
                lib(c, "liblld_exe.so").getPath(), "-flavor", "gnu"));
    }

    /** Worker count: at most 6, at most the core count, and one per 1300 MB of total RAM. */
    static int jobs(android.content.Context c) {
        // With 8 cores and 4096 MB total RAM: min(6, 8) gives 6, and 4096 / 1300 gives 3 by
        // integer division, so 3 workers run. Below 1300 MB the division gives 0 and Math.max
        // raises it to 1.
        int cores = Runtime.getRuntime().availableProcessors();
        int n = Math.max(1, Math.min(6, cores));
        android.app.ActivityManager am =
            (android.app.ActivityManager) c.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        if (am != null) {
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            n = (int) Math.max(1, Math.min(n, mi.totalMem / (1300L << 20)));
        }
        return n;
    }

    /**
     * Compiles the C files in gen with clang at LEVEL and links them into `module`.
     * @return null on success, else an error message.
     */
    static String run(android.content.Context c, File module) { return run(c, GameConfig.of(c), module); }
    static String run(android.content.Context c, GameConfig cfg, File module) {
        String tag = cfg.logTagOpt;
        File base = dir(c, cfg);
        File gen = new File(base, "gen");
        File objDir = new File(base, "obj");
        File tccObjDir = new File(base, "tcc-obj");
        // listFiles returns null if gen is missing, which hasHot treats the same as having no hot
        // files.
        File[] hot = gen.listFiles((d, n) -> n.startsWith("hot_") && n.endsWith(".c"));
        // With hot files and TinyCC objects, only the hot files and the function table are recompiled
        final boolean hasHot = hot != null && hot.length > 0 && tccObjDir.isDirectory();
        // In hot mode, only hot_*.c and func_table.c are compiled. The other functions come from
        // the TinyCC objects added at link time.
        File[] all = gen.listFiles((d, n) -> n.endsWith(".c")
                && (!hasHot || n.startsWith("hot_") || n.equals("func_table.c")));
        // Also covers a missing gen directory, where listFiles returns null.
        if (all == null || all.length == 0) return "No C to optimise (build the game first).";
        // The link step takes every *.o in obj, so stale objects from an earlier run must be
        // removed first.
        GameBuilder.deleteTree(objDir);
        objDir.mkdirs();
        // Largest files go first so the longest compiles start early and do not leave one worker
        // running alone at the end.
        java.util.Arrays.sort(all, (a, b) -> Long.compare(b.length(), a.length()));
        // The byte total is the denominator for progress. It is taken before any file is compiled.
        long total = 0; for (File f : all) total += f.length();
        final long totalBytes = total;
        final java.util.concurrent.atomic.AtomicLong doneBytes = new java.util.concurrent.atomic.AtomicLong();
        final java.util.concurrent.atomic.AtomicReference<String> firstErr = new java.util.concurrent.atomic.AtomicReference<>();

        int j = jobs(c);
        long tClang0 = System.nanoTime();
        progress = 0;
        BugReport.buildLog(c, "optimised build: " + all.length + " files, "
                + (totalBytes >> 20) + " MB of C, " + j + " at once, " + LEVEL
                + (hasHot ? " (hot functions only, the rest from TinyCC)" : ""));
        java.util.concurrent.ExecutorService pool =
            java.util.concurrent.Executors.newFixedThreadPool(j);
        for (final File src : all) {
            pool.execute(() -> {
                // Once any compile fails, tasks still queued return at once instead of starting
                // clang.
                if (firstErr.get() != null) return;
                String name = src.getName().replace(".c", "");
                File obj = new File(objDir, name + ".o");
                // clang writes to a .tmp name. Only a successful compile is renamed to .o, so a
                // partial object is never picked up by the *.o link listing.
                File tmp = new File(objDir, name + ".o.tmp");
                java.util.List<String> cmd = clang(c);
                cmd.addAll(java.util.Arrays.asList(
                        "--target=aarch64-linux-android26", LEVEL, "-fPIC", "-w",
                        "-c", "-ffreestanding", "-nostdinc",
                        "-isystem", new File(base, "inc").getPath(),
                        "-I" + gen.getPath(), "-I" + new File(base, "rt").getPath(),
                        "-DNTR_GAME_MODULE=1",
                        src.getPath(), "-o", tmp.getPath()));
                long t0 = System.nanoTime();
                String err = exec(c, cmd);
                if (err != null || !tmp.renameTo(obj)) {
                    // compareAndSet keeps the first failure, so the message returned names the
                    // earliest file that failed, not the last.
                    firstErr.compareAndSet(null, "Compiling " + src.getName() + " failed: " + err);
                    return;
                }
                Log.i(tag, src.getName() + " " + (System.nanoTime() - t0) / 1_000_000 + " ms");
                // Progress is weighted by source size and capped at 95 to leave room for linking.
                // With 60, 30 and 10 MB files, finishing the 60 MB one gives 60*95/100 = 57.
                progress = (int) (doneBytes.addAndGet(src.length()) * 95 / totalBytes);
            });
        }
        pool.shutdown();
        // Waits in one-second slices until every queued task has run. An interrupt stops the pool
        // and abandons the build.
        try { while (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS)); }
        catch (InterruptedException e) {
            pool.shutdownNow();
            progress = -1;
            return "Stopped.";
        }
        if (firstErr.get() != null) { progress = -1; return firstErr.get(); }
        long tLink0 = System.nanoTime();

        // Links to a side file next to the module, so the existing module stays intact until a
        // link has succeeded.
        File tmpSo = new File(module.getPath() + ".opt");
        java.util.List<String> cmd = lld(c);
        // -Bsymbolic binds the module's references to its own definitions, and the soname is set
        // to moduleLibName.
        cmd.addAll(java.util.Arrays.asList("--threads=1", "-shared", "-Bsymbolic",
                "-soname", cfg.moduleLibName, "-o", tmpSo.getPath()));
        // Objects are sorted by name so the link order is the same on every run.
        File[] objs = objDir.listFiles((d, n) -> n.endsWith(".o"));
        if (objs == null) return "No objects.";
        java.util.Arrays.sort(objs);
        for (File o : objs) cmd.add(o.getPath());
        if (hasHot) {
            // A TinyCC object is skipped when obj holds a clang object of the same name. For
            // example, tcc-obj/hot_a.o is replaced by obj/hot_a.o.
            File[] rest = tccObjDir.listFiles((d, n) ->
                    n.endsWith(".o") && !new File(objDir, n).isFile());
            if (rest == null) return "No TinyCC objects.";
            java.util.Arrays.sort(rest);
            for (File o : rest) cmd.add(o.getPath());
        }
        // Link against the system libc
        cmd.add("/system/lib64/libc.so");
        String err = exec(c, cmd);
        if (err != null) { progress = -1; return "Linking the optimised game failed: " + err; }
        // The rename is the only step that replaces the module. On failure the old module stays
        // and the .opt file is left behind.
        if (!tmpSo.renameTo(module)) { progress = -1; return "Cannot store the optimised game."; }
        long tEnd = System.nanoTime();

        String summary = "clang " + LEVEL + (hasHot ? " hot functions" : "")
                + ", " + j + " at once: compile " + (tLink0 - tClang0) / 1_000_000_000L
                + " s, link " + (tEnd - tLink0) / 1_000_000 + " ms, "
                + (module.length() >> 20) + " MB";
        BugReport.buildLog(c, "optimised build done: " + summary);
        // The summary goes to optimised.txt beside the module. A write failure is ignored because
        // the module is already in place.
        try (FileOutputStream fos = new FileOutputStream(
                new File(module.getParentFile(), "optimised.txt"))) {
            fos.write(summary.getBytes("UTF-8"));
        } catch (IOException ignored) {}
        // Deleting opt removes gen as well, which is what makes pending() false afterwards.
        GameBuilder.deleteTree(base);
        progress = -1;
        return null;
    }

    /**
     * Runs one tool and returns null on exit code 0. Otherwise it returns "exit <code>" followed
     * by up to about 4000 characters of the merged stdout and stderr, or the exception text.
     */
    private static String exec(android.content.Context c, java.util.List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            // The tool binaries load their shared libraries from the APK's native library
            // directory, so that directory is put on the loader path.
            pb.environment().put("LD_LIBRARY_PATH", c.getApplicationInfo().nativeLibraryDir);
            Process p = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // Every line is read even after the 4000-character cap, so the child never blocks
                // on a full output pipe before waitFor.
                String l; while ((l = r.readLine()) != null) if (out.length() < 4000) out.append(l).append('\n');
            }
            int rc = p.waitFor();
            return rc == 0 ? null : "exit " + rc + "\n" + out;
        } catch (IOException | InterruptedException e) { return e.toString(); }
    }
}
