package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the product registry, a server these machines can't reach: answers
 * GET /api/v1/products/barcode_data on 127.0.0.1 from the packs listed in stubs/registry.tsv.
 * A registered pack gets {"data": {its fields}}, an unknown one {"data": {}}; an empty gtin gets
 * 400 and a request without a bearer token 401 (the token's value is not checked).
 */
public class RegistryServer {
    private static String url;

    /** Starts the server once, on a free port, and returns its address. */
    public static synchronized String start() throws IOException {
        if (url != null) return url;
        List<String> lines = Files.readAllLines(Paths.get("stubs", "registry.tsv"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/products/barcode_data", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String gtin = query.getOrDefault("gtin", "");
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                    reply(exchange, 401, "{\"error\": \"authorization required\"}");
                } else if (gtin.isEmpty()) {
                    reply(exchange, 400, "{\"error\": \"gtin is required\"}");
                } else {
                    String key = gtin + "\t" + query.getOrDefault("batch_no", "") + "\t"
                            + query.getOrDefault("serial_no", "") + "\t";
                    String fields = "{}";
                    for (String line : lines) {
                        if (line.startsWith(key)) fields = line.substring(key.length());
                    }
                    reply(exchange, 200, "{\"data\": " + fields + "}");
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return url;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            if (split < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
