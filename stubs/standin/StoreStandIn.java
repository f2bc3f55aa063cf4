/*
 * Serves chart pages and sponsored rankings from one loopback HTTP server, built from the lines of
 * a tab-separated file that the constructor reads once. It also swaps HttpRequest's connection
 * factory so that each URL is rewritten to http before it is opened. Chart apps, which have no
 * sixth column, come back as HTML cards paged by form fields. Sponsored apps come back as JSON
 * rows. stop shuts the server down and clears the factory.
 */
package standin;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store website and the sponsored-apps backend, which can't be reached here: one
 * small HTTP server on a loopback port. It works from a tab-separated data file, one app a line:
 * chart (category.chart, or chart alone), package, title, developer, rating as a percentage or
 * empty, and a rank for a sponsored entry (empty for a chart app, listed in chart order).
 * The app reaches it through its own proxy setting (Config.PROXY_HOST / PROXY_PORT), so requests
 * name the real hosts and are routed by path; https URLs are opened as plain http, since the
 * stand-in has no certificate for those hosts.
 */
public class StoreStandIn {

    public static final String DEFAULT_DATA = "stubs/apps.tsv";
    public static final String COUNTRY = "US";
    private static final String STORE_PATH = "/store/apps";
    private static final String BACKEND_PATH = "/api/topchartapps/applist";
    private static final int FIRST_PAGE_SIZE = 24;

    private final List<String[]> mApps = new ArrayList<>();
    private final AtomicInteger mChartRequests = new AtomicInteger();
    private final HttpServer mServer;

    public StoreStandIn(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                mApps.add(line.split("\t", -1));
            }
        }
        // Port 0 lets the system pick a free port, which host() and port() then report.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(STORE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals(STORE_PATH)) {
                    serveStorePage(exchange);
                } else {
                    serveChartPage(exchange);
                }
            }
        });
        mServer.createContext(BACKEND_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveSponsored(exchange);
            }
        });
        mServer.start();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) asHttp(url).openConnection();
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) asHttp(url).openConnection(proxy);
            }
        });
    }

    public String host() {
        return mServer.getAddress().getHostString();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** How many chart pages were asked for. */
    public int chartRequests() {
        return mChartRequests.get();
    }

    /** Takes the sponsored backend down; the store stays up. */
    public void stopBackend() {
        mServer.removeContext(BACKEND_PATH);
    }

    public void stop() {
        mServer.stop(0);
        HttpRequest.setConnectionFactory(null);
    }

    private static URL asHttp(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile());
    }

    /** The store page: the country at [0][0][19] of the _CONFIG array, and a new session's cookies. */
    private void serveStorePage(HttpExchange exchange) throws IOException {
        StringBuilder config = new StringBuilder("[[[");
        for (int i = 0; i < 19; i++) {
            config.append("null,");
        }
        config.append('"').append(COUNTRY).append("\"]]];");
        exchange.getResponseHeaders().add("Set-Cookie", "NID=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        exchange.getResponseHeaders().add("Set-Cookie", "PREF=ID=" + UUID.randomUUID() + "; Path=/");
        send(exchange, 200, "<html><script>window._CONFIG=" + config + "</script></html>");
    }

    /** A page of the chart's apps as cards, paged by the start and num form fields. */
    private void serveChartPage(HttpExchange exchange) throws IOException {
        mChartRequests.incrementAndGet();
        // For example, /store/apps/category/GAME/collection/topselling_free splits into four
        // parts, so the chart is GAME.topselling_free.
        String[] path = exchange.getRequestURI().getPath().substring(STORE_PATH.length() + 1).split("/");
        // category/<category>/collection/<chart> or collection/<chart>
        String chart = path.length > 2 ? path[1] + "." + path[3] : path[1];
        List<String[]> apps = new ArrayList<>();
        for (String[] app : mApps) {
            if (app[0].equals(chart) && sponsoredRank(app).isEmpty()) {
                apps.add(app);
            }
        }
        if (apps.isEmpty()) {
            send(exchange, 404, "No such chart");
            return;
        }
        Map<String, String> form = readForm(exchange);
        int start = form.containsKey("start") ? Integer.parseInt(form.get("start")) : 0;
        int num = form.containsKey("num") ? Integer.parseInt(form.get("num")) : FIRST_PAGE_SIZE;
        StringBuilder page = new StringBuilder("<html><body>");
        // With start 24 and num 24 over 30 apps, this emits apps 24 to 29, and a start past the
        // end emits no cards.
        for (int i = start; i < Math.min(start + num, apps.size()); i++) {
            String[] app = apps.get(i);
            page.append("<div class=\"card apps\" data-docid=\"").append(escape(app[1])).append("\">")
                    .append("<img class=\"cover-image\" alt=\"").append(escape(app[2]))
                    .append("\" src=\"https://icons.example/").append(escape(app[1])).append("=w170-rw\">")
                    .append("<a class=\"subtitle\" title=\"").append(escape(app[3])).append("\">")
                    .append(escape(app[3])).append("</a>")
                    .append("<div class=\"current-rating\" style=\"")
                    .append(app[4].isEmpty() ? "" : "width: " + app[4] + "%").append("\"></div></div>");
        }
        send(exchange, 200, page.append("</body></html>").toString());
    }

    /** The sponsored entries of the chart named by chart_key, with their ranks. */
    private void serveSponsored(HttpExchange exchange) throws IOException {
        String[] key = readForm(exchange).get("chart_key").split("\\.");
        String chart = key.length > 1 ? key[0] + "." + key[1] : key[0];
        try {
            JSONArray data = new JSONArray();
            for (String[] app : mApps) {
                if (app[0].equals(chart) && !sponsoredRank(app).isEmpty()) {
                    // A percentage becomes a five-point score, so 90 gives 4.5, and an empty
                    // rating gives 0.
                    double rating = app[4].isEmpty() ? 0 : Double.parseDouble(app[4]) / 20;
                    JSONArray row = new JSONArray().put(app[1]).put("https://icons.example/" + app[1])
                            .put(app[2]).put(app[3]).put(rating).put("sponsored_app");
                    data.put(new JSONObject().put("rank", Integer.parseInt(sponsoredRank(app))).put("app", row));
                }
            }
            send(exchange, 200, new JSONObject().put("success", true).put("data", data).toString());
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        }
    }

    private static String sponsoredRank(String[] app) {
        return app.length > 5 ? app[5].trim() : "";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
