/*
 * Runs the native builder that turns the player's ROM into the game library, and stamps which app
 * build it was made for. run loads the builder library once, unpacks the builder's assets into a
 * fresh directory and clears the optimiser's output directory. It then calls build or buildForGame
 * depending on whether the registry is a suite. When the quick compiler is not used, it moves the
 * compiler headers and runtime next to the generated C. progressSafe lets a caller poll progress
 * before the library is loaded.
 */
package com.lorvolor.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds the game library from the player's ROM with the native builder library.
 */
public final class GameBuilder
{
private GameBuilder() {}

/** Whether the builder library is loaded; until then the progress is 0. */
private static volatile boolean loaded;

static int progressSafe()
{
	// progress is native and unusable before loadLibrary, hence the guard.
	return loaded ? progress() : 0;
}

/** Returns a message for the player, or null on success. */
private static native String build(String romPath, String gameDir, String projectOut,
	String workDir, String keepGeneratedDir, boolean execToo);

/** Like build, for one game of a suite. */
private static native String buildForGame(String gameId, String romPath, String gameDir,
	String projectOut, String workDir, String keepGeneratedDir, boolean execToo);

static native int progress();

/** Unpacks the builder's assets and runs the build; returns a message for the player, or null on success. */
static String run(Context c, File rom, File projectOut, boolean execToo)
{
	return run(c, GameConfig.of(c), rom, projectOut, execToo);
}

static String run(Context c, GameConfig cfg, File rom, File projectOut, boolean execToo)
{
	File files = GameRegistry.filesDir(c, cfg);
	boolean suite = GameRegistry.of(c).isSuite();
	try
	{
		// A load failure throws UnsatisfiedLinkError, caught below, and loaded stays false so the
		// next call tries again.
		if (!loaded) { System.loadLibrary(cfg.builderLibName); loaded = true; }
		File asset = new File(files, cfg.builderAssetDir);
		// Deleting first keeps files from an earlier unpack out of this build.
		deleteTree(asset);
		unpack(c.getAssets(), cfg.builderAssetDir, asset);
		File gen = GameOptimizer.dir(c, cfg);
		deleteTree(gen); // drop the output of an earlier build
		// The work directory lives in the cache, named by library and game id.
		String work = new File(c.getCacheDir(), cfg.builderLibName + "-" + cfg.gameId + "-work").getPath();
		// the generated C is kept only when the quick compiler is not used
		String keep = execToo ? null : new File(gen, "gen").getPath();
		String error = suite
			? buildForGame(cfg.gameId, rom.getPath(), asset.getPath(), projectOut.getPath(), work, keep, execToo)
			: build(rom.getPath(), asset.getPath(), projectOut.getPath(), work, keep, execToo);
		if (error == null && !execToo)
		{
			// keep the compiler's headers and runtime next to the generated C
			if (!new File(asset, "tcc/include").renameTo(new File(gen, "inc")) ||
				!new File(asset, "rt").renameTo(new File(gen, "rt")))
			{
				// When either move fails, both the output and the unpacked assets are removed.
				deleteTree(gen);
				deleteTree(asset);
				return "Cannot keep the compiler's headers.";
			}
		}
		// The unpacked assets are dropped before the builder's result is returned.
		deleteTree(asset);
		return error;
	}
	catch (IOException | UnsatisfiedLinkError e)
	{
		return "The game could not be built: " + e.getMessage();
	}
}

/** Identifies the installed app build by its last update time and version code. */
static String appStamp(Context c)
{
	GameConfig cfg = GameConfig.of(c);
	try
	{
		// The stamp changes whenever the app is updated or its version code changes; it is empty
		// when the package cannot be found.
		return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime
			+ ":" + cfg.versionCode;
	}
	catch (PackageManager.NameNotFoundException e)
	{
		return "";
	}
}

static void stamp(Context c)
{
	stamp(c, GameConfig.of(c));
}

static void stamp(Context c, GameConfig cfg)
{
	// If the game directory does not exist, opening the file throws and no stamp is written.
	try (FileOutputStream out = new FileOutputStream(
		new File(GameRegistry.filesDir(c, cfg), "game/built-for.txt")))
	{
		out.write(appStamp(c).getBytes("UTF-8"));
	}
	catch (IOException e) { /* the stamp is best effort */ }
}

private static void unpack(AssetManager am, String from, File to) throws IOException
{
	// A non-empty listing is treated as a directory and recursed into; otherwise the path is
	// opened as a file and copied.
	String[] items = am.list(from);
	if (items != null && items.length > 0)
	{
		if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot create " + to);
		for (String n : items) unpack(am, from + "/" + n, new File(to, n));
		return;
	}
	try (InputStream in = am.open(from); OutputStream out = new FileOutputStream(to))
	{
		byte[] buf = new byte[64 * 1024];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
	}
}

static void deleteTree(File f)
{
	// listFiles gives null for a plain or missing file; children go first because a directory must
	// be empty to delete.
	File[] kids = f.listFiles();
	if (kids != null) for (File k : kids) deleteTree(k);
	f.delete();
}
}
