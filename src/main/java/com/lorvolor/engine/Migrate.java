/*
 * Save states across ROMs. A save state's file begins with the line "rom <id>", the CRC-32 of the
 * ROM it was made with; a state whose id is not the current ROM's is foreign. Replaced ROMs are
 * kept under migrate/roms by their SHA-1, and a migration build goes to migrate/game.
 */
package com.lorvolor.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/** Finds save states made with another ROM and the ROMs to open them with. */
final class Migrate {
    private Migrate() {}

    /** A save state made with another ROM. */
    static final class Foreign {
        final int slot;
        final String when;
        final long id;
        Foreign(int slot, String when, long id) { this.slot = slot; this.when = when; this.id = id; }
    }

    /** The save states whose ROM differs from the current ROM's, by slot. */
    static List<Foreign> foreign(File gameFiles, File rom) {
        List<Foreign> out = new ArrayList<>();
        if (!rom.isFile()) return out;
        long current = -1;
        for (int slot = 1; slot <= 12; slot++) {
            File state = new File(gameFiles, String.format(Locale.US, "states/slot-%02d.state", slot));
            long id = stateRom(state);
            if (id < 0) continue;
            if (current < 0) current = romId(rom);
            if (id == current) continue;
            String when = firstLine(new File(gameFiles, String.format(Locale.US, "states/slot-%02d.txt", slot)));
            if (when == null || when.isEmpty())
                when = new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(state.lastModified()));
            out.add(new Foreign(slot, when, id));
        }
        return out;
    }

    /** The ROM id a state records, or -1. */
    private static long stateRom(File state) {
        String line = state.isFile() ? firstLine(state) : null;
        if (line == null || !line.startsWith("rom ")) return -1;
        try { return Long.parseLong(line.substring(4).trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    private static String firstLine(File f) {
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException e) { return null; }
    }

    /** A kept ROM with that id, or null. */
    static File romFor(File gameFiles, long id, File rom) {
        File[] kept = previousDir(gameFiles).listFiles((d, n) -> n.endsWith(".nds"));
        if (kept != null) for (File f : kept)
            if (!f.equals(rom) && romId(f) == id) return f;
        return null;
    }

    static File previousDir(File gameFiles) { return new File(gameFiles, "migrate/roms"); }

    /** Where the migration build goes. */
    static File module(File gameFiles, GameConfig cfg) {
        return new File(gameFiles, "migrate/game/" + cfg.moduleLibName);
    }

    /** The CRC-32 of the whole ROM, or -1 when it cannot be read. */
    static long romId(File rom) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(rom)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) crc.update(buf, 0, n);
            return crc.getValue();
        } catch (IOException e) { return -1; }
    }

    /** The game code in the ROM header (e.g. "AZEE"), or "" when it cannot be read. */
    static String gameCode(File rom) {
        byte[] h = new byte[16];
        try (InputStream in = new FileInputStream(rom)) {
            if (in.read(h) != h.length) return "";
        } catch (IOException e) { return ""; }
        return new String(h, 12, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** Keeps the ROM being replaced under its SHA-1 name, unless it is the new one (sha). */
    static void keepPrevious(File gameFiles, File rom, String sha) {
        String old = sha1(rom);
        if (old == null || old.equals(sha)) return;
        File dir = previousDir(gameFiles);
        dir.mkdirs();
        rom.renameTo(new File(dir, old + ".nds"));
    }

    private static String sha1(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
            return SuiteImporter.toHex(sha.digest());
        } catch (IOException | NoSuchAlgorithmException e) { return null; }
    }
}
