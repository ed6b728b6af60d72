package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the project's servers (the login/VH API, the file host, the Smart server and the
 * Nexo cloud): one HTTPS server on a loopback address, port 443. The app's fixed host names reach
 * it through the hosts file that scripts/test-tls.sh writes (-Djdk.net.hosts.file), and its
 * certificate, made at build time, is the JVM's only trusted one.
 * <p>
 * Each part of the server adds its routes with {@link #route}: a host name and a path prefix,
 * matched without regard to case. TLS goes through Conscrypt's provider, since SunJSSE breaks in
 * a JVM where Robolectric has installed Conscrypt first.
 */
public class ReplacementServer implements Closeable {

    /** Answers one request. */
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static final class Route {
        final String host;
        final String prefix;
        final Handler handler;

        Route(String host, String prefix, Handler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final HttpsServer server;
    private final CopyOnWriteArrayList<Route> routes = new CopyOnWriteArrayList<>();

    private ReplacementServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Starts the server on -Dstub.ip (default 127.0.0.1), port 443, with the key pair in
     * -Dstub.tls.dir (default target/test-tls).
     */
    public static ReplacementServer start() throws Exception {
        String dir = System.getProperty("stub.tls.dir", "target/test-tls");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        ReplacementServer result = new ReplacementServer(https);
        https.createContext("/", result::dispatch);
        https.start();
        return result;
    }

    /** Sends requests for host whose path starts with prefix (both without regard to case) to handler. */
    public ReplacementServer route(String host, String prefix, Handler handler) {
        routes.add(new Route(host.toLowerCase(Locale.ROOT), prefix.toLowerCase(Locale.ROOT), handler));
        return this;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
            int colon = host.indexOf(':');
            if (colon >= 0) host = host.substring(0, colon);
            String path = path(exchange).toLowerCase(Locale.ROOT);
            for (Route route : routes) {
                if (route.host.equals(host) && path.startsWith(route.prefix)) {
                    route.handler.handle(exchange);
                    return;
                }
            }
            send(exchange, 404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The request's path with repeated slashes made one. A request for "//7/file" (a base URL
     * ending in "/" joined with "/") is read as the path, not as a host named "7".
     */
    public static String path(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawSchemeSpecificPart();
        int query = raw.indexOf('?');
        if (query >= 0) raw = raw.substring(0, query);
        return URI.create(raw.replaceAll("/{2,}", "/")).getPath();
    }

    /** The request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** Decodes an application/x-www-form-urlencoded body or query string. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The query string's values. */
    public static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** Answers with the status and the body; an empty body is sent as none. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Answers with the status and a JSON body. */
    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
