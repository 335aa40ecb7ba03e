/*
 * Stand-in for the app's backend, for runs and tests on this machine: answers what the app calls
 * from the data it is given (a properties file), nothing canned.
 *   domains             the lines /wps/system/domainRoute lists, comma separated
 *   page                the file served as /m/index.html
 *   update.version, update.url, update.description   the answer of /api/app/latest
 *   orders              the orders /api/payment_direct/passface knows, comma separated
 *   files               a folder served under /files/
 * Paths are relative to the properties file. Start: java stubs/server/StubServer.java PORT FILE
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {
    private final HttpServer server;
    private final Properties data;
    private final File base;

    public StubServer(int port, Properties data, File base) throws IOException {
        this.data = data;
        this.base = base;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + uri);
        if (path.equals("/wps/system/domainRoute")) {
            StringBuilder list = new StringBuilder();
            for (String domain : values("domains")) {
                list.append(list.length() == 0 ? "" : ",").append("{\"domainName\":\"").append(domain).append("\"}");
            }
            send(exchange, 200, "application/json", "{\"value\":{\"domainList\":[" + list + "]}}");
        } else if (path.equals("/wps/system/test/ping")) {
            send(exchange, 200, "text/plain", "pong");
        } else if (path.equals("/m/index.html") && data.containsKey("page")) {
            sendFile(exchange, new File(base, data.getProperty("page")), "text/html");
        } else if (path.equals("/api/app/latest") && data.containsKey("update.version")) {
            send(exchange, 200, "application/json", String.format("{\"version\":\"%s\",\"url\":\"%s\",\"description\":\"%s\"}",
                    data.getProperty("update.version"), data.getProperty("update.url", ""), data.getProperty("update.description", "")));
        } else if (path.equals("/api/payment_direct/passface")) {
            boolean known = Arrays.asList(values("orders")).contains(query.get("order"));
            send(exchange, 200, "application/json", "{\"status\":" + (known ? 1 : 0) + "}");
        } else if (path.startsWith("/files/") && data.containsKey("files")) {
            sendFile(exchange, new File(new File(base, data.getProperty("files")), path.substring(7)), "application/octet-stream");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String[] values(String key) {
        String value = data.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        File file = new File(args[1]);
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), data, file.getAbsoluteFile().getParentFile()).start();
        System.out.println("stub server: listening on http://localhost:" + stub.getPort());
    }
}
