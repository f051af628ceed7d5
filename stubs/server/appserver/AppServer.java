/*
 * Stand-in for the app's server (R.string.server_url), which can't be had here: a small HTTP
 * server on this machine's loopback.
 * - POST /hsinit answers a JSON array whose first object is the configuration in config.json,
 *   AES/CBC-encrypted with a zero IV and the key "hs#" + app id in lower case, as
 *   ServerUtils.decrypt reads it.
 * - Every POST is recorded with its form fields and printed as one line; one to any other path
 *   (/register, /unregister, /regUser, /payment, /basket, /visit, ...) is answered 200 "OK".
 * - A GET, or a POST to a file name, answers the file of that name from files/ (404 without it).
 * Start: java stubs/server/appserver/AppServer.java [port] [app id]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static final int PORT = 18080;
    public static final String APP_ID = "HybridShop";

    /** One recorded POST: its path and form fields. */
    public static class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer server;
    private final Path folder;
    private final String appId;

    public AppServer(int port, String appId, Path folder) throws IOException {
        this.appId = appId;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static AppServer start(int port, String appId, Path folder) throws IOException {
        AppServer appServer = new AppServer(port, appId, folder);
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The fields of the last POST to path, or null. */
    public Map<String, String> last(String path) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).path.equals(path)) return requests.get(i).fields;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(new Request(path, fields));
                System.out.println("POST " + path + " " + fields);
                if (path.equals("/hsinit")) {
                    String config = new String(Files.readAllBytes(folder.resolve("config.json")), StandardCharsets.UTF_8);
                    send(exchange, 200, "text/plain", encrypt("hs#" + appId, "[" + config + "]").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (!path.contains(".")) {
                    send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            // A page is answered from files/, to a POST as to a GET
            Path file = folder.resolve("files").resolve(path.substring(1));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** AES/CBC, zero IV, the key text in lower case as UTF-8 zero-padded to 32 bytes, Base64. */
    static String encrypt(String keyText, String plainText) throws Exception {
        byte[] key = new byte[32];
        byte[] keyBytes = keyText.toLowerCase().getBytes(StandardCharsets.UTF_8);
        System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, key.length));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        String appId = args.length > 1 ? args[1] : APP_ID;
        start(port, appId, Paths.get("stubs", "server"));
        System.out.println("App server stand-in on http://127.0.0.1:" + port);
    }
}
