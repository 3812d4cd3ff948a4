/*
 * Writes small DS ROM images that have a game code and a matching header CRC-16, then adds a
 * file's SHA-1 to the app's static accepted-dump group by reflection. accept() hashes the finished
 * file, so make() must write it first.
 */
package com.lorlebex.ph;

import com.lorvolor.engine.GameConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Test ROMs: a DS header (game code, header CRC-16) and some data; accepted ones join KNOWN. */
final class Roms {
    private Roms() {}

    static File make(File dir, String code, int seed) throws IOException {
        // The 16 KiB image keeps the header area up to 0x1FF at zero apart from the code and CRC,
        // and the data after it depends on the seed, so each seed gives a different SHA-1. For
        // example, seed 59 puts 0 at 0x200 and 59 at 0x201.
        byte[] rom = new byte[0x4000];
        for (int i = 0x200; i < rom.length; i++) rom[i] = (byte) (i * seed);
        System.arraycopy(code.getBytes("US-ASCII"), 0, rom, 12, 4);
        int crc = 0xFFFF;
        // Reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF over bytes 0 to 0x15D,
        // stored little-endian at 0x15E.
        for (int i = 0; i < 0x15E; i++) {
            crc ^= rom[i] & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        rom[0x15E] = (byte) crc;
        rom[0x15F] = (byte) (crc >> 8);
        dir.mkdirs();
        File f = new File(dir, code + "-" + seed + ".nds");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(rom); }
        return f;
    }

    /** Adds the file's SHA-1 to the app's accepted dumps. */
    static File accept(File rom) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(rom.toPath())))
            sha.append(String.format("%02x", b));
        Field known = PhApplication.class.getDeclaredField("KNOWN");
        known.setAccessible(true);
        GameConfig.RomGroup g = (GameConfig.RomGroup) known.get(null);
        Field list = GameConfig.RomGroup.class.getDeclaredField("sha1s");
        list.setAccessible(true);
        // Replaces the array with a copy one longer that holds the new hash, so repeated calls
        // append duplicates.
        String[] old = g.sha1s, grown = java.util.Arrays.copyOf(old, old.length + 1);
        grown[old.length] = sha.toString();
        list.set(g, grown);
        return rom;
    }
}
