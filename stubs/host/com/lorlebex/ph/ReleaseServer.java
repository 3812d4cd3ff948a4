/*
 * Stand-in for the release API that UpdateCheck asks (a server that is not rebuilt here): an HTTP
 * server on this machine that lists one release of the app, tag updaterTagPrefix + version with
 * the asset updaterApkName, in the JSON form of GET /repos/{repo}/releases, and serves the asset.
 */
package com.lorlebex.ph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ReleaseServer {
    final HttpServer server;
    final String address;
    volatile String version;
    volatile int downloads;

    ReleaseServer(String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/repos/example-user/phantom-tracks/releases", x -> answer(x,
                ("[{\"tag_name\":\"ph-v" + this.version + "\",\"draft\":false,\"assets\":[{\"name\":"
                        + "\"PhantomHourglass.apk\",\"browser_download_url\":\"" + address
                        + "/download/PhantomHourglass.apk\"}]}]").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download/PhantomHourglass.apk", x -> {
            downloads++;
            answer(x, ("APK " + this.version).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private static void answer(HttpExchange x, byte[] body) throws IOException {
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
