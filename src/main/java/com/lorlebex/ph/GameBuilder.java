/*
 * Turns a ROM into the built game by loading the native phbuild library, unpacking its bundled
 * assets to private storage and running the native build. Before each build, run clears the
 * optimizer directory and the unpacked assets. When tcc is off, it keeps the compiler headers and
 * runtime in the optimizer directory, and it reports failures as message strings rather than
 * exceptions. appStamp and stamp record which install the build belongs to.
 */
package com.lorlebex.ph;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Builds the game from the ROM with the native phbuild library. */
final class GameBuilder {
    private static boolean loaded;

    private GameBuilder() {}

    /** Run the native build into {@code out}. Returns null on success, a message otherwise. */
    static String run(Context c, File rom, File out, boolean tcc) {
        try {
            // The library is loaded once per process, and the flag skips later loads.
            if (!loaded) {
                System.loadLibrary("phbuild");
                loaded = true;
            }
            File assets = new File(c.getFilesDir(), "phbuild");
            // Deleting first means stale files from an earlier unpack never mix with the current
            // assets.
            deleteTree(assets);
            unpack(c.getAssets(), "phbuild", assets);
            File opt = GameOptimizer.dir(c);
            deleteTree(opt);
            String err = build(rom.getPath(), assets.getPath(), out.getPath(),
                    new File(c.getCacheDir(), "phbuild-work").getPath(),
                    tcc ? null : new File(opt, "gen").getPath(), tcc);
            // Without tcc, keep the compiler headers and the runtime in the optimizer's directory.
            if (err == null && !tcc) {
                // If either move fails, both directories are removed, so the optimizer is never
                // left with a half-filled directory.
                if (!new File(assets, "tcc/include").renameTo(new File(opt, "inc"))
                        || !new File(assets, "rt").renameTo(new File(opt, "rt"))) {
                    deleteTree(opt);
                    deleteTree(assets);
                    return "Cannot keep the compiler's headers.";
                }
            }
            // The unpacked assets are removed after the build whether the native step succeeded or
            // returned an error.
            deleteTree(assets);
            return err;
        } catch (IOException | UnsatisfiedLinkError e) {
            return "The game could not be built: " + e.getMessage();
        }
    }

    /** Identifies this install: last update time plus version code. */
    static String appStamp(Context c) {
        try {
            // The stamp is the update time in milliseconds, a colon, then the version code, so
            // reinstalling or changing the version code makes it differ.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime
                    + ":" + BuildConfig.VERSION_CODE;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void stamp(Context c) {
        try (FileOutputStream out =
                new FileOutputStream(new File(c.getFilesDir(), "game/built-for.txt"))) {
            out.write(appStamp(c).getBytes("UTF-8"));
        } catch (IOException e) {
            // The stamp is best-effort.
        }
    }

    private static void unpack(AssetManager am, String from, File to)
            throws IOException {
        // AssetManager.list gives an asset directory's children, and an entry with no children is
        // copied as a file.
        String[] kids = am.list(from);
        if (kids != null && kids.length > 0) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            for (String k : kids) {
                unpack(am, from + "/" + k, new File(to, k));
            }
            return;
        }
        try (InputStream in = am.open(from);
                OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at the end of the asset, which ends the copy.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    static void deleteTree(File f) {
        // Deletion is depth-first, since File.delete cannot remove a non-empty directory, and
        // failed deletions are ignored.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    private static native String build(String rom, String dataDir, String outDir,
            String workDir, String genDir, boolean tcc);

    /** Progress of the running build. */
    static native int progress();
}
