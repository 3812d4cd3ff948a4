/*
 * Tests SuiteImporter's save-bundle export and import, and its lookup of an older app's migration
 * provider. A bundle is exported from a temp folder, then edited() rewrites it entry by entry to
 * break it in one way at a time. Each broken copy must be refused with its own message before the
 * intact bundle is imported. The second test registers providers with Robolectric's package
 * manager and asks which authority counts.
 */
package com.lorvolor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SuiteImporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The bundle's entries, the one named changed to the given bytes (dropped for null), one added. */
    static byte[] edited(byte[] bundle, String change, byte[] to, String add) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bundle));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(change) && to == null) continue;
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(e.getName().equals(change) ? to : in.readAllBytes());
            }
            if (add != null) { zip.putNextEntry(new ZipEntry(add)); zip.write(1); }
        }
        return out.toByteArray();
    }

    /**
     * Imports into dir, with dir/prefs.xml as the prefs file, and returns only the result's
     * message.
     */
    static String imported(byte[] bundle, File dir) throws IOException {
        return SuiteImporter.importBundle(new ByteArrayInputStream(bundle), dir, new File(dir, "prefs.xml")).message;
    }

    @Test
    public void bundleRoundTripsAndBadBundlesAreRefused() throws Exception {
        File from = tmp.newFolder("from"), to = tmp.newFolder("to");
        new File(from, "saves").mkdirs();
        new File(from, "states").mkdirs();
        Files.write(new File(from, "saves/azee.sav").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(from, "states/slot-01.state").toPath(), "rom 1\n".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The returned count matches the two files written above.
        assertEquals(2, SuiteImporter.exportBundle(from, null, out));
        byte[] bundle = out.toByteArray();

        assertEquals("Invalid save bundle (missing manifest.json).",
                imported(edited(bundle, "manifest.json", null, null), to));
        assertEquals("Checksum mismatch for saves/azee.sav",
                imported(edited(bundle, "saves/azee.sav", new byte[]{9}, null), to));
        assertEquals("Unexpected file not in manifest: states/extra.state",
                imported(edited(bundle, null, null, "states/extra.state"), to));
        assertTrue(imported(edited(bundle, "manifest.json", "{".getBytes(), null), to)
                .startsWith("Corrupt bundle manifest"));
        // None of the refused bundles wrote the save into the target folder.
        assertFalse(new File(to, "saves/azee.sav").exists());

        assertEquals("Imported 2 files.", imported(bundle, to));
        assertEquals(3, new File(to, "saves/azee.sav").length());
        assertTrue(SuiteImporter.isImported(to));
    }

    @Test
    public void legacyProviderCountsOnlyInItsOwnPackage() {
        Context c = RuntimeEnvironment.getApplication();
        // The first provider's authority names one package but is published by another, while the
        // second's authority and package agree.
        for (String[] owner : new String[][] {{"com.example.old", "com.example.other"}, {"com.example.mine", "com.example.mine"}}) {
            ProviderInfo p = new ProviderInfo();
            p.authority = owner[0] + ".migrate";
            p.packageName = owner[1];
            p.name = owner[1] + ".Migrate";
            shadowOf(c.getPackageManager()).addOrUpdateProvider(p);
        }
        // Both candidates are given in order, yet only the one published by its own package is
        // returned.
        assertEquals("com.example.mine.migrate",
                SuiteImporter.findLegacyAuthority(c, new String[] {"com.example.old", "com.example.mine"}));
    }
}
