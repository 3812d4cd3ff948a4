/*
 * Moves a game's saves, states, shared prefs and, from a content provider, ROM files into the
 * target library directory. exportBundle writes a zip whose manifest.json lists the path, size and
 * SHA-256 of each file. importBundle unpacks such a zip into a migrate_stage directory and checks
 * it against the manifest in both directions. importFromProvider fetches a manifest and each
 * listed file from a legacy package's provider, whose authority findLegacyAuthority locates,
 * checking every hash while copying. Both importers commit into the target only after their checks
 * pass, then delete the stage and write the marker that isImported tests.
 */
package com.lorvolor.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One-shot migration helpers for upgrading from standalone game apps.
 */
final class SuiteImporter {
    /**
     * Written with the content "1\n" after a successful import; only its presence is ever checked.
     */
    static final String MARKER = "imported.marker";

    private SuiteImporter() {}

    static boolean isImported(File gameFilesDir) {
        return new File(gameFilesDir, MARKER).isFile();
    }

    /**
     * Tries each package in order as "<package>.migrate" and returns the first authority the
     * package manager resolves to a provider of that same package. It returns null for a null
     * array or when nothing matches.
     */
    static String findLegacyAuthority(Context c, String[] legacyPackages) {
        if (legacyPackages == null) return null;
        for (String pkg : legacyPackages) {
            String auth = pkg + ".migrate";
            ProviderInfo pi = c.getPackageManager().resolveContentProvider(auth, 0);
            if (pi != null && pkg.equals(pi.packageName)) return auth;
        }
        return null;
    }

    /** Export library saves/states/shared prefs into a portable zip bundle. */
    static int exportBundle(File filesDir, File prefsFile, OutputStream out) throws IOException {
        JSONArray manifestFiles = new JSONArray();
        int count = 0;
        // Closing the ZipOutputStream also closes the caller's stream.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // A missing saves or states directory adds 0 to the count.
            count += addDirToZip(zos, new File(filesDir, "saves"), "saves/", manifestFiles);
            count += addDirToZip(zos, new File(filesDir, "states"), "states/", manifestFiles);
            if (prefsFile != null && prefsFile.isFile()) {
                // Prefs go under a fixed entry name, whatever the file is called, which is the one
                // prefs path isAllowedBundlePath accepts.
                addFileToZip(zos, prefsFile, "shared_prefs/prefs.xml", manifestFiles);
                count++;
            }
            JSONObject root = new JSONObject();
            try {
                root.put("version", 1);
                root.put("files", manifestFiles);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // The manifest is written last, after every file has been hashed; importBundle accepts
            // it at any position in the zip.
            zos.putNextEntry(new ZipEntry("manifest.json"));
            zos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return count;
    }

    /**
     * keyMismatch is set only when the provider import hits a SecurityException, and romCopied
     * only by the provider import.
     */
    static final class ImportResult {
        final boolean ok;
        final boolean keyMismatch;
        final int filesCopied;
        final boolean romCopied;
        final String message;

        ImportResult(boolean ok, boolean keyMismatch, int filesCopied, boolean romCopied, String message) {
            this.ok = ok;
            this.keyMismatch = keyMismatch;
            this.filesCopied = filesCopied;
            this.romCopied = romCopied;
            this.message = message;
        }
    }

    /** Import a zip bundle into the library. Verifies manifest then commits. */
    static ImportResult importBundle(InputStream in, File targetFilesDir, File targetPrefsFile) throws IOException {
        // The stage lies inside the target and is wiped first so leftovers from an earlier run
        // cannot mix in.
        File stage = new File(targetFilesDir, "migrate_stage");
        GameBuilder.deleteTree(stage);
        stage.mkdirs();
        Map<String, String> actualHashes = new HashMap<>();
        Map<String, Long> actualSizes = new HashMap<>();
        String manifestJson = null;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if ("manifest.json".equals(name)) {
                    manifestJson = new String(readAll(zis), StandardCharsets.UTF_8);
                    continue;
                }
                // Entries outside saves/, states/ and the prefs file are skipped without error, so
                // they are neither staged nor checked against the manifest.
                if (!isAllowedBundlePath(name)) continue;
                File dst = new File(stage, name);
                dst.getParentFile().mkdirs();
                // The hash and size are taken from the bytes actually written to the stage.
                String hash = copyAndHash(zis, dst);
                actualHashes.put(name, hash);
                actualSizes.put(name, dst.length());
            }
        }
        if (manifestJson == null) {
            GameBuilder.deleteTree(stage);
            return new ImportResult(false, false, 0, false, "Invalid save bundle (missing manifest.json).");
        }
        int verified = 0;
        Set<String> manifestPaths = new HashSet<>();
        try {
            JSONObject root = new JSONObject(manifestJson);
            JSONArray files = root.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                String path = item.getString("path");
                // Manifest entries with disallowed paths are skipped rather than failing the
                // import, which mirrors the filter used on the zip entries.
                if (!isAllowedBundlePath(path)) continue;
                manifestPaths.add(path);
                String sha = item.getString("sha256");
                long size = item.getLong("size");
                String got = actualHashes.get(path);
                Long gotSize = actualSizes.get(path);
                // A path listed in the manifest but absent from the zip has a null got, so
                // sha.equals fails and the import is rejected.
                if (!sha.equals(got) || gotSize == null || size != gotSize) {
                    GameBuilder.deleteTree(stage);
                    return new ImportResult(false, false, 0, false, "Checksum mismatch for " + path);
                }
                verified++;
            }
            // This is the reverse check: every staged file must appear in the filtered manifest,
            // so both sides describe the same set of files.
            for (String path : actualHashes.keySet()) {
                if (!manifestPaths.contains(path)) {
                    GameBuilder.deleteTree(stage);
                    return new ImportResult(false, false, 0, false,
                            "Unexpected file not in manifest: " + path);
                }
            }
        } catch (Exception e) {
            GameBuilder.deleteTree(stage);
            return new ImportResult(false, false, 0, false, "Corrupt bundle manifest: " + e.getMessage());
        }
        commitStage(stage, targetFilesDir, targetPrefsFile);
        GameBuilder.deleteTree(stage);
        writeMarker(targetFilesDir);
        // filesCopied counts verified manifest entries. romCopied is false because bundle paths
        // can never start with rom/.
        return new ImportResult(true, false, verified, false,
                "Imported " + verified + " files.");
    }

    /** Whole-file copy + SHA-256 from a legacy app's migrate ContentProvider. */
    static ImportResult importFromProvider(Context c, String authority, File targetFilesDir, File targetPrefsFile) {
        ContentResolver cr = c.getContentResolver();
        File stage = new File(targetFilesDir, "migrate_stage");
        GameBuilder.deleteTree(stage);
        stage.mkdirs();
        try {
            Uri manifestUri = Uri.parse("content://" + authority + "/manifest");
            String manifestJson;
            try (InputStream in = cr.openInputStream(manifestUri)) {
                if (in == null) return new ImportResult(false, false, 0, false,
                        "Cannot read standalone manifest.");
                manifestJson = new String(readAll(in), StandardCharsets.UTF_8);
            }
            JSONObject root = new JSONObject(manifestJson);
            JSONArray files = root.getJSONArray("files");
            int copied = 0;
            boolean romCopied = false;
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                String path = item.getString("path");
                // Unlike the bundle import, rom/ paths are accepted here. Disallowed paths are
                // skipped, and entries are not cross-checked the other way.
                if (!isAllowedProviderPath(path)) continue;
                String expectedSha = item.getString("sha256");
                File dst = new File(stage, path);
                dst.getParentFile().mkdirs();
                Uri fileUri = Uri.parse("content://" + authority + "/file/" + path);
                try (InputStream fin = cr.openInputStream(fileUri)) {
                    if (fin == null) throw new IOException("Missing " + path);
                    String got = copyAndHash(fin, dst);
                    // A mismatch throws, so the generic handler fails the whole import and deletes
                    // the stage before anything is committed.
                    if (!expectedSha.equals(got))
                        throw new IOException("SHA-256 mismatch for " + path);
                }
                if (path.startsWith("rom/")) romCopied = true;
                copied++;
            }
            commitStage(stage, targetFilesDir, targetPrefsFile);
            GameBuilder.deleteTree(stage);
            writeMarker(targetFilesDir);
            return new ImportResult(true, false, copied, romCopied,
                    "Imported " + copied + " files from standalone app.");
        } catch (SecurityException e) {
            GameBuilder.deleteTree(stage);
            return new ImportResult(false, true, 0, false,
                    "Signing keys differ; use Export/Import bundle (.zip).");
        } catch (Exception e) {
            GameBuilder.deleteTree(stage);
            return new ImportResult(false, false, 0, false, "Migration failed: " + e.getMessage());
        }
    }

    private static boolean isAllowedBundlePath(String path) {
        // Rejects null, any ".." segment and absolute paths before the prefix test.
        if (path == null || path.contains("..") || path.startsWith("/")) return false;
        return path.startsWith("saves/") || path.startsWith("states/")
                || "shared_prefs/prefs.xml".equals(path);
    }

    private static boolean isAllowedProviderPath(String path) {
        // The rom/ prefix already excludes a leading slash, so only the ".." test is repeated.
        return isAllowedBundlePath(path) || (path != null && !path.contains("..")
                && path.startsWith("rom/"));
    }

    private static void commitStage(File stage, File targetFilesDir, File targetPrefsFile)
            throws IOException {
        // copyDir copies only the direct files of each directory, so deeper entries in the stage,
        // such as saves/a/b, are not committed.
        for (String sub : new String[]{"saves", "states", "rom"}) {
            File srcDir = new File(stage, sub);
            if (!srcDir.isDirectory()) continue;
            File dstDir = new File(targetFilesDir, sub);
            copyDir(srcDir, dstDir);
        }
        File srcPrefs = new File(stage, "shared_prefs/prefs.xml");
        // Prefs are committed only when a target prefs file is supplied; otherwise the staged copy
        // is discarded with the stage.
        if (srcPrefs.isFile() && targetPrefsFile != null) {
            targetPrefsFile.getParentFile().mkdirs();
            copyFile(srcPrefs, targetPrefsFile);
        }
    }

    private static void writeMarker(File targetFilesDir) throws IOException {
        targetFilesDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(targetFilesDir, MARKER))) {
            out.write("1\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- helpers ----

    private static int addDirToZip(ZipOutputStream zos, File dir, String prefix, JSONArray manifest)
            throws IOException {
        // listFiles returns null for a missing directory, which counts as zero files.
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File k : kids) {
            // Subdirectories are skipped, and so are ".tmp" files, the names copyFile uses for
            // partial copies.
            if (!k.isFile() || k.getName().endsWith(".tmp")) continue;
            addFileToZip(zos, k, prefix + k.getName(), manifest);
            n++;
        }
        return n;
    }

    private static void addFileToZip(ZipOutputStream zos, File f, String entryPath, JSONArray manifest)
            throws IOException {
        // The entry is written and hashed in a single pass over the file.
        zos.putNextEntry(new ZipEntry(entryPath));
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                zos.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        zos.closeEntry();
        try {
            JSONObject o = new JSONObject();
            o.put("path", entryPath);
            // The size is read after the copy; importBundle compares it with the staged file's
            // length.
            o.put("size", f.length());
            o.put("sha256", toHex(md.digest()));
            manifest.put(o);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String copyAndHash(InputStream in, File dst) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
        }
        return toHex(md.digest());
    }

    private static void copyDir(File src, File dst) throws IOException {
        // Existing files in dst with other names are left in place; same-named files are replaced.
        dst.mkdirs();
        File[] kids = src.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isFile()) copyFile(k, new File(dst, k.getName()));
        }
    }

    private static void copyFile(File src, File dst) throws IOException {
        // The copy goes to "<dst>.tmp" and replaces dst only once it is complete, so an
        // interrupted copy never sits under the final name.
        File tmp = new File(dst.getPath() + ".tmp");
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(tmp)) {
            // A 64 KiB buffer; reading stops at the first read that returns zero or less.
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        if (dst.exists() && !dst.delete()) throw new IOException("Cannot replace " + dst);
        if (!tmp.renameTo(dst)) throw new IOException("Cannot write " + dst);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Buffers the whole stream in memory, which is used only for the manifest.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so a byte of -1 becomes "ff" and a SHA-256 digest
        // becomes 64 characters. Locale.US keeps the digits ASCII.
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }
}
