/*
 * Stand-in for the fulfillment and content server the app talks to (not part of the app, which
 * cannot reach the real one here). A small HTTP server on loopback that serves the app config, the
 * catalogue and issue files from the data folder beside this file, and records delivery reports.
 *
 *   GET  /appconfig             data/appconfig.json
 *   GET  /catalogue             data/catalogue.json
 *   POST /delivery?productId=&mibId=   recorded, answered 200
 *   GET  /issues/<path>         data/issues/<path>
 *
 * Run: java stubs/fulfillmentserver/FulfillmentServer.java [port]
 */
package fulfillmentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FulfillmentServer {
    public static final File DATA = new File(System.getProperty("fulfillment.data",
            "stubs/fulfillmentserver/data"));

    private final HttpServer server;
    private final File data;
    /** Each delivery report as "productId=…&mibId=…", in arrival order. */
    public final List<String> deliveries = Collections.synchronizedList(new ArrayList<>());
    /** Per path, how many more requests to close unanswered (a network failure); tests set it. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private FulfillmentServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static FulfillmentServer start(int port, File data) throws IOException {
        FulfillmentServer s = new FulfillmentServer(port, data);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            if (failures.computeIfPresent(path, (p, n) -> n > 0 ? n - 1 : null) != null) {
                return;
            }
            if (path.equals("/delivery") && exchange.getRequestMethod().equals("POST")) {
                deliveries.add(uri.getQuery());
                System.out.println("delivery reported: " + uri.getQuery());
                send(exchange, 200, new byte[0]);
            } else if (path.equals("/appconfig")) {
                sendFile(exchange, new File(data, "appconfig.json"));
            } else if (path.equals("/catalogue")) {
                sendFile(exchange, new File(data, "catalogue.json"));
            } else if (path.startsWith("/issues/") && !path.contains("..")) {
                sendFile(exchange, new File(data, path.substring(1)));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        FulfillmentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089, DATA);
        System.out.println("fulfillment server on http://localhost:" + s.getPort() + "/ serving " + DATA);
    }
}
