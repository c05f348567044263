/*
 * STAND-IN for the update server, which can't be had here. Not part of the app: a small HTTP
 * server on this machine that serves the remote manifest and the APK files it names.
 *
 *   java stubs/update-server/UpdateServer.java [port] [folder]
 *
 * The folder (default stubs/update-server) holds updates.tsv, one package a line:
 * pkg, name, version, versionCode and file, tab-separated, and the files it names.
 * GET /manifest.json lists them, each with the SHA-256 of its file as it stands and its URL on
 * this server; GET or HEAD /<file> serves one file.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

public class UpdateServer {

    /** Start serving {@code dir} on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { serve(ex, dir); } finally { ex.close(); }
        });
        server.start();
        return server;
    }

    static void serve(HttpExchange ex, File dir) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        byte[] body;
        if (name.equals("manifest.json")) {
            body = manifest(dir, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            File f = new File(dir, name);
            if (name.isEmpty() || name.contains("/") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            body = Files.readAllBytes(f.toPath());
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] manifest(File dir, String base) throws IOException {
        List<String> lines = Files.readAllLines(new File(dir, "updates.tsv").toPath());
        StringBuilder json = new StringBuilder("[");
        for (String line : lines) {
            String[] c = line.split("\t");
            if (c.length < 5 || line.startsWith("#")) continue;
            byte[] apk = Files.readAllBytes(new File(dir, c[4]).toPath());
            if (json.length() > 1) json.append(",");
            json.append("\n {\"pkg\":").append(quote(c[0])).append(",\"name\":").append(quote(c[1]))
                .append(",\"version\":").append(quote(c[2])).append(",\"versionCode\":").append(Long.parseLong(c[3]))
                .append(",\"url\":").append(quote(base + c[4])).append(",\"sha256\":").append(quote(sha256(apk)))
                .append("}");
        }
        return json.append("\n]\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/update-server");
        start(port, dir);
        System.out.println("Update server stand-in: http://127.0.0.1:" + port + "/manifest.json");
    }
}
