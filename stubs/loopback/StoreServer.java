// A replacement, on loopback, for the app store's server (app2.store.example), which can't be had here.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers /app_download?app_id=..&code=.. from the catalogue its starter fills, and serves each
 * app's zip at the path it names, with its Content-Length.
 */
public final class StoreServer {

    private static final class App {
        final File zip;
        final int lowestVersionCode;
        final String storeUrl;

        App(File zip, int lowestVersionCode, String storeUrl) {
            this.zip = zip;
            this.lowestVersionCode = lowestVersionCode;
            this.storeUrl = storeUrl;
        }
    }

    private final Map<String, App> catalogue = new HashMap<>();
    private HttpsServer server;

    /**
     * Binds 127.0.0.2:443, the address stubs/hosts gives app2.store.example.
     */
    public static StoreServer start() throws Exception {
        StoreServer store = new StoreServer();
        store.server = Https.serve("127.0.0.2", store::handle);
        return store;
    }

    /**
     * Versions below lowestVersionCode are sent to storeUrl (code 103) instead of the zip.
     */
    public synchronized StoreServer add(int appId, File zip, int lowestVersionCode, String storeUrl) {
        catalogue.put(String.valueOf(appId), new App(zip, lowestVersionCode, storeUrl));
        return this;
    }

    public void stop() {
        Https.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        App app;
        synchronized (this) {
            app = catalogue.get(path.equals("/app_download") ? query.get("app_id")
                    : path.replaceFirst("^/download/(\\w+)\\.zip$", "$1"));
        }
        if (path.equals("/app_download")) {
            answerInfo(exchange, app, query);
        } else if (app != null && path.startsWith("/download/") && app.zip.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, app.zip.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(app.zip.toPath(), out);
            }
        } else {
            Https.send(exchange, 404, "");
        }
    }

    private void answerInfo(HttpExchange exchange, App app, Map<String, String> query) throws IOException {
        if (app == null) {
            Https.send(exchange, 200, "{\"code\":0,\"msg\":\"游戏不存在\"}");
            return;
        }
        int versionCode;
        try {
            versionCode = Integer.parseInt(query.get("code"));
        } catch (NumberFormatException e) {
            versionCode = 0;
        }
        if (versionCode < app.lowestVersionCode) {
            Https.send(exchange, 200, "{\"code\":103,\"data\":{\"url\":\"" + app.storeUrl + "\"}}");
            return;
        }
        Https.send(exchange, 200, "{\"code\":1,\"data\":{\"path\":\"https://app2.store.example/download/"
                + query.get("app_id") + ".zip\",\"size\":" + app.zip.length() + "}}");
    }
}
