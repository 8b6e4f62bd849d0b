// Stand-in for the news API (newsapi.org can't be reached here): a small HTTP server on 127.0.0.1 that
// serves /v2/top-headlines from a JSON data file and the images the data names, beside that file.
package newsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The data file holds {"articles": [...]}, each article in the API's form plus a "country" field.
 * GET /v2/top-headlines?country=us&pageSize=n answers {"status": "ok", "totalResults", "articles"}
 * with the articles of that country, at most pageSize of them. A relative urlToImage is answered
 * as this server's address; every other path is served as a file under the data file's folder.
 */
public final class NewsStandIn {
    private final HttpServer server;
    private final File data;
    private final AtomicInteger headlineRequests = new AtomicInteger();

    private NewsStandIn(File data, int port) throws IOException {
        this.data = data.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving the data file on 127.0.0.1, on the port given (0: any free port). */
    public static NewsStandIn start(File data, int port) throws IOException {
        return new NewsStandIn(data, port);
    }

    /** The address to set as the news service, e.g. http://127.0.0.1:41234 */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many /v2/top-headlines requests were answered. */
    public int headlineRequests() {
        return headlineRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            if (uri.getPath().equals("/v2/top-headlines")) {
                headlineRequests.incrementAndGet();
                send(exchange, 200, "application/json; charset=utf-8",
                        headlines(query(uri.getRawQuery())).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(data.getParentFile(), uri.getPath());
            if (file.isFile()) {
                send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject headlines(Map<String, String> query) throws IOException, JSONException {
        // Unlike newsapi.org, no apiKey is checked here, and page, category and q are ignored, so
        // each request gets the first matching page.
        String country = query.get("country");
        // No default is applied here, unlike newsapi.org, which uses 20 when pageSize is missing
        // and caps it at 100.
        int pageSize = Integer.parseInt(query.get("pageSize"));
        JSONArray all = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getJSONArray("articles");
        JSONArray articles = new JSONArray();
        int total = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject article = new JSONObject(all.getJSONObject(i).toString());
            if (!country.equalsIgnoreCase(article.optString("country"))) continue;
            total++;
            if (articles.length() >= pageSize) continue;
            article.remove("country");
            String image = article.optString("urlToImage", "");
            if (!image.isEmpty() && !image.contains("://")) article.put("urlToImage", address() + "/" + image);
            articles.put(article);
        }
        return new JSONObject().put("status", "ok").put("totalResults", total).put("articles", articles);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
