// Stub server: stands in for the feed, playlist and audio hosts that the app reaches. It serves the
// files under stubs/server/files on 127.0.0.1, where the app's URL settings point.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubServer {
    /** The port that the URLs in src/main/res/values point at. */
    public static final int PORT = 8631;
    public static final File FILES = new File("stubs/server/files");

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.createContext("/rss/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFeed(exchange);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(FILES, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "xml": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "pls": return "audio/x-scpls";
            case "m3u": return "audio/x-mpegurl";
            default: return "application/octet-stream";
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- RSS feeds: a test may serve a changed feed in place of the file under files/rss, or
    // have the host close the connection without an answer.
    private static final java.util.Map<String, byte[]> feeds =
            new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private static final byte[] NO_ANSWER = new byte[0];

    /** Serves body at path (e.g. "/rss/science.xml"); a null body: no answer at all. */
    public static void setFeed(String path, byte[] body) {
        feeds.put(path, body == null ? NO_ANSWER : body);
    }

    /** Back to the files under files/rss. */
    public static void resetFeeds() {
        feeds.clear();
    }

    private static void serveFeed(HttpExchange exchange) throws IOException {
        byte[] body = feeds.get(exchange.getRequestURI().getPath());
        if (body == NO_ANSWER) {
            exchange.close();
        } else if (body != null) {
            send(exchange, 200, "text/xml; charset=utf-8", body);
        } else {
            serveFile(exchange);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on " + url("/"));
    }
}
