/*
 * Gathers a plain-text bug report and hands it to another app to send. share runs write on a
 * background thread, then, back on the UI thread, builds a send intent whose content URI points at
 * the Files provider. That provider serves only files named the way write names them, inside
 * cache/reports. write builds header lines and sections from files in the game's files directory
 * with romLine, firstLine, tail, tailLines and prefs, then deletes earlier reports before saving
 * the new one. buildLog appends to the build log that write later includes.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gathers a bug report: app and ROM versions, the phone, the GPU, the game build, the
 * settings and the tails of the logs, and lets the player send it to another app.
 */
final class BugReport
{
private BugReport() {}

/** Serves the report files to the app the report is sent with. */
public static final class Files extends ContentProvider
{
	/** Appended to the package name to form this provider's authority. */
	static final String SUFFIX = ".reports";

	/** Only names that write() could have made, inside cache/reports, are handed out. */
	private File file(Uri uri) throws FileNotFoundException
	{
		// The pattern allows only digits and hyphens between the fixed prefix and ".txt", so any
		// segment holding "/" or ".." is rejected before a File is built.
		String name = uri.getLastPathSegment();
		if (name == null || !name.matches("bug-report-[0-9-]+\\.txt"))
			throw new FileNotFoundException(String.valueOf(uri));
		// Names resolve only inside cache/reports, the directory write saves into.
		File f = new File(new File(getContext().getCacheDir(), "reports"), name);
		// A missing report throws here; openFile passes that on, while query turns it into a null
		// cursor.
		if (!f.isFile()) throw new FileNotFoundException(name);
		return f;
	}

	@Override
	public boolean onCreate()
	{
		// Nothing to set up; true reports a successful start.
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Every URI is reported as text/plain, the same type share puts on the intent.
		return "text/plain";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// reports are shared read only
		if (!"r".equals(mode)) throw new FileNotFoundException("read only");
		// file() applies the name check before any descriptor is opened.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
	{
		File f;
		try { f = file(uri); } catch (FileNotFoundException e) { return null; }
		// Without a projection, the two OpenableColumns a receiver usually asks for are returned:
		// display name and size.
		String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		Object[] row = new Object[cols.length];
		// Any other requested column gets null, so the row always has as many values as the
		// projection has columns.
		for (int i = 0; i < cols.length; i++)
			row[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName()
				: OpenableColumns.SIZE.equals(cols[i]) ? Long.valueOf(f.length()) : null;
		// Capacity 1, since exactly one row is added.
		MatrixCursor cursor = new MatrixCursor(cols, 1);
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// New files come only from write, never through the provider.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		// Nothing is deleted through the provider; write clears old reports itself.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		// Reports cannot be changed through the provider.
		return 0;
	}

}

/**
 * Logs a line and appends it, timestamped, to build-log.txt. Past 256 KB the log
 * moves to build-log.old.txt.
 */
static void buildLog(Context c, String msg)
{
	buildLog(c, GameConfig.of(c), msg);
}

/**
 * Synchronized on the class so two callers cannot interleave the rotation and the append.
 */
static synchronized void buildLog(Context c, GameConfig cfg, String msg)
{
	Log.i(cfg.logTagOpt, msg);
	File dir = GameRegistry.filesDir(c, cfg);
	dir.mkdirs();
	File log = new File(dir, "build-log.txt");
	// The size is checked before appending, so the file can pass 262144 bytes by one line. The old
	// copy is deleted first so the rename has no existing target.
	if (log.length() > 256 * 1024)
	{
		File old = new File(dir, "build-log.old.txt");
		old.delete();
		log.renameTo(old);
	}
	// Locale.US keeps the digits ASCII whatever the phone's language.
	String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.US).format(new Date()) + msg + "\n";
	// The true flag opens the file for appending, so earlier lines are kept.
	try (FileOutputStream o = new FileOutputStream(log, true))
	{
		o.write(line.getBytes(StandardCharsets.UTF_8));
	}
	catch (IOException e)
	{
		// the build log is best effort
	}
}

/** Writes a bug report on a background thread and offers it to other apps to send. */
static void share(Activity a)
{
	share(a, GameConfig.of(a));
}

/**
 * The report is written off the UI thread because write reads and hashes the whole ROM. The result
 * returns through runOnUiThread.
 */
static void share(Activity a, GameConfig cfg)
{
	Toast.makeText(a, "Gathering the bug report…", Toast.LENGTH_SHORT).show();
	new Thread(() ->
	{
		File report = null; String error = null;
		try { report = write(a, cfg); }
		catch (IOException e) { error = e.getMessage(); }
		File f = report; String e = error; // effectively final copies for the lambda
		a.runOnUiThread(() ->
		{
			// On failure the player sees the IOException's message, such as "cannot create …" from
			// write.
			if (f == null) { Toast.makeText(a, "Cannot write the bug report: " + e, Toast.LENGTH_LONG).show(); return; }
			// The authority is the package name plus SUFFIX, and the last path segment is the file
			// name that Files.file checks.
			Uri uri = Uri.parse("content://" + a.getPackageName() + Files.SUFFIX + "/" + f.getName());
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, uri)
				.putExtra(Intent.EXTRA_SUBJECT, cfg.reportGameName + " bug report (" + cfg.versionLabel() + ")")
				.putExtra(Intent.EXTRA_TEXT, "What happened (and what you were doing):\n\n\nCan you make it happen again?\n\n\n" +
					"The attached " + f.getName() + " has the versions and logs. You can also post it on GitHub: " + cfg.issuesUrl)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// the clip data carries the read grant to the receiving app
			send.setClipData(ClipData.newRawUri(f.getName(), uri));
			// The catch shows a toast instead of letting the exception escape when no activity
			// takes the intent.
			try { a.startActivity(Intent.createChooser(send, "Send the bug report")); }
			catch (ActivityNotFoundException nope)
			{
				Toast.makeText(a, "No app to send it with", Toast.LENGTH_LONG).show();
			}
		});
	}).start();
}

/**
 * Writes a report of the versions, the phone, the settings and the log tails to
 * cache/reports, replacing earlier reports.
 */
static File write(Context c) throws IOException
{
	return write(c, GameConfig.of(c));
}

/**
 * Every source file is read when this is called, so each report shows the logs as they are now.
 */
static File write(Context c, GameConfig cfg) throws IOException
{
	StringBuilder b = new StringBuilder();
	File files = GameRegistry.filesDir(c, cfg);
	b.append(cfg.reportGameName).append(" bug report\n");
	b.append("Written:  ").append(new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
	b.append("App:      ").append(cfg.versionLabel()).append(", version code ")
		.append(cfg.versionCode).append(cfg.shell ? ", shell APK" : "")
		.append(", ").append(c.getPackageName()).append('\n');
	b.append("ROM:      ").append(romLine(new File(files, cfg.romRelPath))).append('\n');
	b.append("Phone:    ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
		.append(" (").append(Build.DEVICE).append(")");
	// The SoC fields exist only from API 31, hence the guard.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		b.append(", SoC ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL);
	b.append('\n');
	b.append("Displays: ").append(DualDisplay.list(c)).append('\n');
	b.append("Android:  ").append(Build.VERSION.RELEASE).append(" (API ")
		.append(Build.VERSION.SDK_INT).append("), ").append(
		Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?").append('\n');
	ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	if (am != null)
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Shifting by 20 turns bytes into whole MB, rounding down: 3,900,000,000 bytes gives 3719
		// MB.
		b.append("Memory:   ").append(mi.totalMem >> 20).append(" MB, ")
			.append(mi.availMem >> 20).append(" MB free\n");
	}

	DisplayMetrics dm = c.getResources().getDisplayMetrics();
	b.append("Screen:   ").append(dm.widthPixels).append('x').append(dm.heightPixels)
		.append(", ").append(dm.densityDpi).append(" dpi\n");

	// When gpu.txt is missing, tail returns "" and firstLine falls back to the placeholder.
	b.append("GPU:      ").append(firstLine(tail(new File(files, "gpu.txt"), 400),
		"(not known yet: start the game once)")).append("  (OpenGL ES version, renderer)\n");
	File module = new File(files, "game/" + cfg.moduleLibName);
	// The size is in whole KB (shift by 10). The note is the first line of optimised.txt, or the
	// fallback text when that file is missing or blank.
	b.append("Game:     ").append(module.isFile()
		? (module.length() >> 10) + " KB, " + new SimpleDateFormat(
		"yyyy-MM-dd HH:mm", Locale.US).format(new Date(module.lastModified()))
			+ ", " + firstLine(tail(new File(files, "game/optimised.txt"), 400),
			"quick compiler or built into the APK")
		: "not built").append('\n');

	String screen = NtrGameActivity.screenLog();
	// This section is left out entirely when empty, while the other sections print "(none)".
	if (!screen.isEmpty()) section(b, "game screen (display, window, surface, system bars)", screen);

	section(b, "settings (" + cfg.prefsName + ")",
		prefs(c.getSharedPreferences(cfg.prefsName, Context.MODE_PRIVATE)));
	section(b, "settings.ini", tail(new File(files, "settings.ini"), 16 * 1024));
	// frame timing from the last minutes of play
	section(b, "perf.txt (frame timing, one line a second, the last two minutes of play)",
		tail(new File(files, "perf.txt"), 40 * 1024));
	// the log of the game build on this phone, the older file first
	section(b, "build-log.txt (the game build on this phone)",
		tail(new File(files, "build-log.old.txt"), 8 * 1024)
			+ tail(new File(files, "build-log.txt"), 32 * 1024));
	// both log files together, cut to whole lines at the end
	section(b, "log.txt (the end)", tailLines(
		tail(new File(files, "log.old.txt"), 96 * 1024)
			+ tail(new File(files, "log.txt"), 96 * 1024), 96 * 1024));

	File dir = new File(c.getCacheDir(), "reports");
	if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
	File[] old = dir.listFiles(); // only the newest report is kept
	// Earlier reports are deleted, so a URI from an earlier share stops resolving in Files.file.
	if (old != null) for (File f : old) f.delete();
	// This name is digits, one hyphen and digits between prefix and suffix, matching the pattern
	// in Files.file; changing one requires changing the other.
	File report = new File(dir, "bug-report-"
		+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt");
	try (FileOutputStream f = new FileOutputStream(report))
	{
		f.write(b.toString().getBytes(StandardCharsets.UTF_8));
	}
	return report;
}

/** The game code and region from the ROM header, the size and the SHA-1 of the ROM. */
static String romLine(File rom)
{
	// "none yet" is returned when no ROM file exists at that path.
	if (!rom.isFile()) return "none yet";
	try (InputStream in = new FileInputStream(rom))
	{
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] buf = new byte[64 * 1024], head = new byte[16];
		int n, at = 0;
		// A single pass both feeds the hash and captures the first 16 header bytes.
		while ((n = in.read(buf)) > 0)
		{
			// at counts the bytes read so far, so a short first read still fills head from the
			// following reads.
			for (int i = 0; i < n && at + i < 16; i++) head[at + i] = buf[i];
			at += n;
			sha1.update(buf, 0, n);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : sha1.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
		// Header bytes 12 to 15 are read as the game code; its last letter picks the region (E
		// USA, P Europe, J Japan, anything else "?").
		String code = new String(head, 12, 4, StandardCharsets.US_ASCII);
		String region = code.endsWith("E") ? "USA" : code.endsWith("P") ? "Europe"
			: code.endsWith("J") ? "Japan" : "?";
		// The size is in whole MB, rounded down, like the memory line.
		return code + " (" + region + "), " + (rom.length() >> 20) + " MB, SHA-1 " + hex;
	}
	catch (IOException | NoSuchAlgorithmException e)
	{
		// A read error or a missing SHA-1 provider becomes text in the report rather than a
		// failure of write.
		return "cannot read: " + e.getMessage();
	}
}

private static String prefs(SharedPreferences p)
{
	StringBuilder s = new StringBuilder();
	// one setting a line, sorted by key
	for (Map.Entry<String, ?> e : new TreeMap<>(p.getAll()).entrySet())
		s.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
	return s.toString();
}

private static void section(StringBuilder b, String name, String text)
{
	b.append("\n==== ").append(name).append(" ====\n")
		.append(text.isEmpty() ? "(none)\n" : text);
	// A newline is added only when the text lacks one, so the next header always starts its own
	// line.
	if (!text.isEmpty() && text.charAt(text.length() - 1) != '\n') b.append('\n');
}

/** The first line of s, trimmed, or ifEmpty if that is empty. */
static String firstLine(String s, String ifEmpty)
{
	// The limit 2 splits only at the first CR or LF: "  ES 3.2\nX" gives "ES 3.2". A blank first
	// line gives ifEmpty.
	String line = s.split("[\r\n]", 2)[0].trim();
	return line.isEmpty() ? ifEmpty : line;
}

/** The last size bytes of f as UTF-8, marked when cut; empty if there is no such file. */
static String tail(File f, int size)
{
	if (!f.isFile()) return "";
	try (RandomAccessFile r = new RandomAccessFile(f, "r"))
	{
		// For a 1000-byte file and size 400, start is 600, so 400 bytes are read and marked
		// "[...]". The int cast holds because the length never exceeds size.
		long start = Math.max(0, r.length() - size);
		byte[] b = new byte[(int) (r.length() - start)];
		r.seek(start);
		r.readFully(b);
		return (start > 0 ? "[...]\n" : "") + new String(b, StandardCharsets.UTF_8);
	}
	catch (IOException e)
	{
		// A read error is written into the text rather than thrown, so one bad file does not stop
		// the report.
		return "(cannot read " + f.getName() + ": " + e.getMessage() + ")\n";
	}
}

/** The last max characters of s in whole lines, marked when cut. */
static String tailLines(String s, int max)
{
	// For max 10 and "aaaa\nbbbb\ncc" (12 chars), t is "aa\nbbbb\ncc", and the result is
	// "[...]\nbbbb\ncc". The marker comes on top of max.
	if (s.length() <= max) return s;
	String t = s.substring(s.length() - max);
	int nl = t.indexOf('\n');
	// If the kept part has no newline, it is returned as cut.
	return "[...]\n" + (nl >= 0 ? t.substring(nl + 1) : t);
}
}
