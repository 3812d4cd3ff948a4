/*
 * Checks the release API for a newer release of this app and installs it. The API's address is the
 * setting "update_api" in the game's prefs, so runs and tests can point it at a server of their own.
 * A check stores the newest release's version and asset address; available() compares it with
 * this build's version, install() downloads the asset and hands it to the package installer.
 */
package com.lorvolor.engine;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Update check against the release API of cfg.updateRepo. */
public final class UpdateCheck {
    private UpdateCheck() {}

    private static volatile boolean checking;

    /** Whether this build can update itself: it names its repository. */
    public static boolean supported(GameConfig cfg) { return !cfg.updateRepo.isEmpty(); }

    /** The settings toggle, on by default. */
    public static boolean enabled(GameConfig cfg, SharedPreferences p) {
        return supported(cfg) && p.getBoolean("update_check", true);
    }

    /** Asks the release API off the UI thread when enabled, then runs done on the UI thread. */
    public static void maybeCheck(Activity a, GameConfig cfg, SharedPreferences p, Runnable done) {
        if (!enabled(cfg, p) || checking) return;
        checking = true;
        new Thread(() -> {
            try {
                JSONArray releases = new JSONArray(new String(get(cfg,
                        p.getString("update_api", "https://api.github.com") + "/repos/"
                                + cfg.updateRepo + "/releases"), "UTF-8"));
                String best = null, url = null;
                for (int i = 0; i < releases.length(); i++) {
                    JSONObject r = releases.getJSONObject(i);
                    String tag = r.optString("tag_name");
                    if (!tag.startsWith(cfg.updaterTagPrefix) || r.optBoolean("draft")) continue;
                    String version = tag.substring(cfg.updaterTagPrefix.length());
                    if (best != null && compare(version, best) <= 0) continue;
                    JSONArray assets = r.optJSONArray("assets");
                    for (int j = 0; assets != null && j < assets.length(); j++)
                        if (cfg.updaterApkName.equals(assets.getJSONObject(j).optString("name"))) {
                            best = version;
                            url = assets.getJSONObject(j).optString("browser_download_url");
                        }
                }
                p.edit().putString("update_version", best).putString("update_url", url).apply();
            } catch (Exception e) {
                // no answer: keep what the last check found
            } finally {
                checking = false;
            }
            a.runOnUiThread(done);
        }).start();
    }

    /** The newer version's name, or null when none is newer than this build. */
    public static String available(GameConfig cfg, SharedPreferences p) {
        String v = p.getString("update_version", null);
        return enabled(cfg, p) && v != null && compare(v, cfg.versionName) > 0 ? v : null;
    }

    /** Downloads the release asset and hands it to the package installer. */
    public static void install(Activity a, GameConfig cfg, SharedPreferences p) {
        String url = p.getString("update_url", null);
        if (url == null) return;
        new Thread(() -> {
            try {
                byte[] apk = get(cfg, url);
                PackageInstaller pi = a.getPackageManager().getPackageInstaller();
                int id = pi.createSession(new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                try (PackageInstaller.Session s = pi.openSession(id)) {
                    try (OutputStream out = s.openWrite(cfg.updaterApkName, 0, apk.length)) {
                        out.write(apk);
                        s.fsync(out);
                    }
                    s.commit(PendingIntent.getActivity(a, id, new Intent(a, a.getClass()),
                            PendingIntent.FLAG_MUTABLE).getIntentSender());
                }
            } catch (IOException e) {
                a.runOnUiThread(() -> android.widget.Toast.makeText(a,
                        "The update could not be downloaded: " + e.getMessage(),
                        android.widget.Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private static byte[] get(GameConfig cfg, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", cfg.updaterUserAgent);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /** Compares dotted versions number by number: "0.10.0" is newer than "0.9.1". */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
