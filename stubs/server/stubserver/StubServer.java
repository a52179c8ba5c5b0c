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
        LiveStation.mount(server);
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

    // ---- Live radio: an endless tone stream with a status page, and a relay stream without one ----

    /**
     * A SHOUTcast v1 style radio station. /live/stream is its endless broadcast: a WAV stream of a
     * sine tone (8 kHz, 8-bit mono, so 64 kbps), sent at the pace it plays. /live/7.html is its
     * status page, made from its own state: CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE,
     * where a listener is an open /live/stream connection, unique listeners are their distinct
     * addresses, the peak is the most there have been at once, and a listener past the max is turned
     * away. /relay/stream is another station's stream, whose host has no status page.
     */
    static final class LiveStation implements HttpHandler {
        static final int RATE = 8000;
        static final int TONE_HZ = 440;
        static final int MAX_LISTENERS = 32;

        private final boolean hasStatusPage;
        /** Open connections by client address. */
        private final java.util.Map<String, Integer> listeners = new java.util.HashMap<>();
        private int current;
        private int peak;

        private LiveStation(boolean hasStatusPage) {
            this.hasStatusPage = hasStatusPage;
        }

        static void mount(HttpServer server) {
            server.createContext("/live/", new LiveStation(true));
            server.createContext("/relay/", new LiveStation(false));
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("stream")) {
                stream(exchange);
            } else if (hasStatusPage && name.equals("7.html")) {
                String line;
                synchronized (this) {
                    line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
                            + RATE * 8 / 1000 + ",Sine " + TONE_HZ + " Hz";
                }
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
            } else {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
            }
        }

        private void stream(HttpExchange exchange) throws IOException {
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            synchronized (this) {
                if (current >= MAX_LISTENERS) {
                    send(exchange, 503, "text/plain", "server full".getBytes("UTF-8"));
                    return;
                }
                current++;
                peak = Math.max(peak, current);
                listeners.merge(address, 1, Integer::sum);
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.getResponseHeaders().set("icy-br", String.valueOf(RATE * 8 / 1000));
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // A WAV header whose sizes are the largest there are: the data never ends.
                java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes("US-ASCII")).putInt(-1).put("WAVEfmt ".getBytes("US-ASCII"))
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE)
                        .putShort((short) 1).putShort((short) 8).put("data".getBytes("US-ASCII")).putInt(-1);
                out.write(header.array());
                byte[] chunk = new byte[RATE / 10];
                for (long sample = 0; ; ) {
                    for (int i = 0; i < chunk.length; i++, sample++) {
                        chunk[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * TONE_HZ * sample / RATE));
                    }
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the listener went away
            } finally {
                synchronized (this) {
                    current--;
                    listeners.merge(address, -1, Integer::sum);
                    listeners.remove(address, 0);
                }
                exchange.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on " + url("/"));
    }
}
