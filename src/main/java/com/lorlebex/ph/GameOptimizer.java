/*
 * Rebuilds the game module with clang at the fixed level by compiling generated C files at the
 * same time on a fixed thread pool. It then links the objects, plus TinyCC objects in mixed mode,
 * into a temporary ".opt" file that is renamed over the installed module. The compile tasks share
 * an AtomicLong of source bytes finished and an AtomicReference that holds the first error. The
 * static progress field lets other threads watch the build. While the "gen" subdirectory exists
 * the build counts as pending, and only a successful run deletes the whole work directory.
 */
package com.lorlebex.ph;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An optimising recompile of the game that the basic build produced.
 *
 * The generated C is compiled again with clang at -O2, several files at once,
 * and linked into a new game module that replaces the installed one.  When
 * TinyCC objects are present and the generator wrote {@code hot_*.c} files,
 * only those (and the function table) are recompiled; the rest is linked
 * from the TinyCC objects.
 */
final class GameOptimizer
{
    private static final String TAG = "PHOpt";

    /** The optimisation level clang is run at. */
    static final String LEVEL = "-O2";

    /** Compile progress in percent, or -1 when idle. */
    static volatile int progress = -1;


    /** Where the optimised build happens. */
    static File dir(Context ctx)
    {
        return new File(ctx.getFilesDir(), "opt");
    }

    /** A file in the app's native library directory. */
    private static File lib(Context ctx, String name)
    {
        return new File(ctx.getApplicationInfo().nativeLibraryDir, name);
    }

    /** The toolchain is present: either the shared LLVM library, or both the clang and lld executables. */
    static boolean available(Context ctx)
    {
        return lib(ctx, "libllvm.so").isFile()
            || (lib(ctx, "libclang_exe.so").isFile() && lib(ctx, "liblld_exe.so").isFile());
    }

    /** An optimised build was started and has not finished. */
    static boolean pending(Context ctx)
    {
        // Both conditions must hold, so a leftover "gen" directory means nothing once the
        // toolchain libraries are gone.
        return available(ctx) && new File(dir(ctx), "gen").isDirectory();
    }

    /** The clang driver: the shared LLVM library run as "clang" when present, else the standalone one. */
    private static List<String> clang(Context ctx)
    {
        File llvm = lib(ctx, "libllvm.so");
        // Each call returns a fresh, growable list, so every compile task can append its own
        // arguments without sharing a list with other threads.
        return llvm.isFile() ? new ArrayList<>(Arrays.asList(llvm.getPath(), "clang"))
                             : new ArrayList<>(
                                 Arrays.asList(lib(ctx, "libclang_exe.so").getPath()));
    }

    /** The linker: the shared LLVM library run as "ld.lld" when present, else the standalone lld
     *  with "-flavor gnu". */
    private static List<String> lld(Context ctx)
    {
        File llvm = lib(ctx, "libllvm.so");
        return llvm.isFile() ? new ArrayList<>(Arrays.asList(llvm.getPath(), "ld.lld"))
                             : new ArrayList<>(
                                 Arrays.asList(lib(ctx, "liblld_exe.so").getPath(), "-flavor", "gnu"));
    }

    /** Concurrency: the logical cores (at most 6), but no more than one
     *  job per 1300 MB of the device's RAM. */
    static int jobs(Context ctx)
    {
        // Example: 8 cores are capped to 6, and with 4096 MB of RAM 4096 / 1300 gives 3, so 3 jobs
        // run; below 1300 MB the quotient is 0 and is raised to 1.
        int cp = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors()));
        ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            cp = (int) Math.max(1, Math.min(cp, mi.totalMem / (1300L << 20)));
        }
        return cp;
    }


    /**
     * Recompile the generated C at -O2 & re-link it.  The result REPLACES the
     * given module.  Run it on a worker thread, never the UI one.
     *
     * @return null once the new game is linked and stored, else a message
     *         saying why the optimised build failed
     */
    static String run(Context ctx, File module)
    {
        final File dir = dir(ctx);
        File gen = new File(dir, "gen"), obj = new File(dir, "obj"),
            tccObj = new File(dir, "tcc-obj");
        /* Mixed: the hot functions only, at -O2 here, the rest AS TinyCC
           compiled them (no second compile of what already finished). */
        File[] hot = gen.listFiles((d, n) -> n.startsWith("hot_") && n.endsWith(".c"));
        // listFiles returns null when "gen" is missing, so mixed is false then and the empty check
        // below reports it.
        final boolean mixed = hot != null
            && hot.length > 0
            && tccObj.isDirectory();
        // In mixed mode only hot_*.c and func_table.c are chosen; otherwise every .c file in "gen"
        // is compiled.
        final File[] sources = gen.listFiles(
            (d, n) -> n.endsWith(".c") && (!mixed || n.startsWith("hot_") || n.equals("func_table.c")));
        if (sources == null || sources.length == 0)
            return "No C to optimise (build the game first).";

        GameBuilder.deleteTree(obj);
        obj.mkdirs(); /* a prior (interrupted) run's objects must not leak in */

        // Starting the longest compiles first keeps one big file from running alone at the end
        // while the other workers sit idle.
        Arrays.sort(sources, (a, b) -> Long.compare(b.length(), a.length())); /* largest files first */
        long total = 0;
        for (File f : sources) total += f.length();
        final long all = total;
        // Counts source bytes, not files, so progress follows the amount of C compiled. Example:
        // 10 MB done of 40 MB gives 10 * 95 / 40 = 23 percent. The cap of 95 leaves room for the
        // link.
        final AtomicLong done = new AtomicLong();
        final AtomicReference<String> error = new AtomicReference<>();

        final int jobs = jobs(ctx);
        final long t0 = System.nanoTime();
        progress = 0;
        Log.i(TAG, "optimised build: " + sources.length + " files, "
                + (all >> 20) + " MB of C, " + jobs + " at once, " + LEVEL
                + (mixed ? " (hot functions only, the rest from TinyCC)" : ""));

        ExecutorService pool = Executors.newFixedThreadPool(jobs);
        for (final File src : sources)
        {
            pool.execute(() -> {
                // Tasks still queued after a failure return at once; compiles already running are
                // left to finish.
                if (error.get() != null) return; /* fail fast */
                String base = src.getName().replace(".c", "");
                // clang writes to ".o.tmp", and only a successful compile renames it, so a partial
                // object never matches the ".o" filter the linker uses.
                File o = new File(obj, base + ".o"), tmp = new File(obj, base + ".o.tmp");
                List<String> cmd = clang(ctx);
                cmd.addAll(Arrays.asList("--target=aarch64-linux-android26", LEVEL, "-fPIC", "-w", "-c",
                        "-ffreestanding", "-nostdinc", "-isystem", new File(dir, "inc").getPath(),
                        "-I" + gen.getPath(), "-I" + new File(dir, "rt").getPath(),
                        "-DNTR_GAME_MODULE=1", src.getPath(), "-o", tmp.getPath()));
                long s = System.nanoTime();
                String err = exec(ctx, cmd);
                if (err == null && tmp.renameTo(o))
                {
                    Log.i(TAG, src.getName() + " " + (System.nanoTime() - s) / 1_000_000 + " ms");
                    progress = (int) (done.addAndGet(src.length()) * 95 / all);
                } else error.compareAndSet(null, "Compiling " + src.getName() + " failed: " + err);
            });
        }
        // shutdown accepts no new tasks, and the loop waits until every queued task has run.
        pool.shutdown();
        try
        {
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) ;
        }
        catch (InterruptedException e)
        {
            // Interrupting the workers ends the wait; the caller gets "Stopped." and progress goes
            // back to idle.
            pool.shutdownNow();
            progress = -1;
            return "Stopped.";
        }
        if (error.get() != null)
        {
            progress = -1;
            return error.get();
        }
        long tCompile = System.nanoTime();

        // The new module is linked beside the old one and only renamed over it once the link
        // succeeds, so a failed link leaves the installed game as it was.
        File tmpSo = new File(module.getPath() + ".opt");
        List<String> ld = lld(ctx);
        ld.addAll(Arrays.asList("--threads=1", "-shared", "-Bsymbolic",
                "-soname", "libph_game.so", "-o", tmpSo.getPath()));
        File[] objs = obj.listFiles((d, n) -> n.endsWith(".o"));
        if (objs == null) return "No objects.";
        // Sorting by path gives the same link order on every run.
        Arrays.sort(objs);
        for (File o : objs) ld.add(o.getPath());
        // A TinyCC object is skipped when an object of the same name was just recompiled, so each
        // hot file's -O2 object takes the place of its TinyCC one.
        if (mixed)
        {
            /* TinyCC objects for everything that was not recompiled here */
            File[] tccObjs = tccObj.listFiles(
                    (d, n) -> n.endsWith(".o") && !new File(obj, n).isFile());
            if (tccObjs == null) return "No TinyCC objects.";
            Arrays.sort(tccObjs);
            for (File o : tccObjs) ld.add(o.getPath());
        }
        // The game is linked against the device's 64-bit system libc by its absolute path.
        ld.add("/system/lib64/libc.so");
        String lerr = exec(ctx, ld);
        if (lerr != null)
        {
            progress = -1;
            return "Linking the optimised game failed: " + lerr;
        }
        if (!tmpSo.renameTo(module))
        {
            progress = -1;
            return "Cannot store the optimised game.";
        }
        long tLink = System.nanoTime();
        // Compile time is in whole seconds, link time in milliseconds and size in whole MiB, each
        // cut down by integer division.
        String summary = "clang " + LEVEL + (mixed ? " hot functions" : "") + ", " + jobs + " at once: compile "
                + (tCompile - t0) / 1_000_000_000 + " s, link "
                + (tLink - tCompile) / 1_000_000 + " ms, "
                + (module.length() >> 20) + " MB";
        Log.i(TAG, "optimised build done: " + summary);
        /* Record the summary beside the module */
        try (FileOutputStream out =
                new FileOutputStream(new File(module.getParentFile(), "optimised.txt")))
        {
            // A failed write is ignored, because the module is already stored and the summary only
            // records it.
            out.write(summary.getBytes("UTF-8"));
        }
        catch (IOException ignored)
        {
        }
        // Removing the work directory, "gen" included, is what makes pending() report false from
        // now on.
        GameBuilder.deleteTree(dir);
        progress = -1;
        return null;
    }

    /** Run a toolchain command with the package's lib dir on its library path; null on success, else the
     *  exit code and the start of the tool's own output. */
    private static String exec(Context ctx, List<String> cmd)
    {
        try
        {
            // Merging stderr into stdout lets one reader drain everything. Reading to the end
            // before waitFor keeps the tool from blocking on a full pipe.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            pb.environment().put("LD_LIBRARY_PATH",
                    ctx.getApplicationInfo().nativeLibraryDir);
            Process p = pb.start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream())))
            {
                // Reading goes on after 4000 characters so the pipe is always drained; only the
                // appending stops, and the last line appended may run past the limit.
                for (String l; (l = r.readLine()) != null; )
                    if (out.length() < 4000) out.append(l).append('\n');
            }
            int rc = p.waitFor();
            // A nonzero exit returns its code followed by the captured output.
            return rc == 0 ? null : "exit " + rc + "\n" + out;
        }
        catch (IOException | InterruptedException e)
        {
            // Failures to start the tool or to wait for it come back as the exception's text, so
            // callers treat them like a failed step.
            return e.toString();
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private GameOptimizer()
    {
    }
}
