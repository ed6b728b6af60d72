package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Nexo cloud (https://nexo-cloud.example/) that the lite SDK signs in to and
 * keeps cooler metadata in. It runs on the ReplacementServer:
 * <ul>
 * <li>POST /api/v1/auth/token {"account","password"}: a sign-in service for the accounts it is
 * given; answers {"accessToken","expiresIn","customerId"}, or 401 {"error":"ACCOUNT_UNKNOWN"} /
 * {"error":"INVALID_AUTH_KEY"}.</li>
 * <li>GET /api/v1/metadata?storeIds=a,b (Bearer token): the signed-in customer's stores among
 * those ids, as [{"storeId","storeName","serialNumber","customerAssetId"}].</li>
 * <li>PUT /api/v1/metadata (Bearer token) {"storeId","storeName","serialNumber"}: keeps them as
 * the customer's store (the asset id of a known store stays).</li>
 * </ul>
 * Requests without a token it issued get 401 {"error":"INVALID_AUTH_KEY"}.
 */
public class NexoCloud {
    public static final String HOST = "nexo-cloud.example";
    private static final long TOKEN_LIFETIME_S = 3600;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, ObjectNode>> stores = new ConcurrentHashMap<>();

    /** Lets account sign in with password, acting for customerId. */
    public NexoCloud addAccount(String account, String password, long customerId) {
        accounts.put(account, new String[]{password, Long.toString(customerId)});
        return this;
    }

    /** Gives customerId a store whose cooler holds the controller serialNumber. */
    public NexoCloud addStore(long customerId, String storeId, String storeName, String serialNumber, String customerAssetId) {
        ObjectNode store = json.createObjectNode();
        store.put("storeId", storeId);
        store.put("storeName", storeName);
        store.put("serialNumber", serialNumber);
        store.put("customerAssetId", customerAssetId);
        storesOf(customerId).put(storeId, store);
        return this;
    }

    /** Serves the cloud's API on server. */
    public NexoCloud routeOn(ReplacementServer server) {
        server.route(HOST, "/api/v1/", this::handle);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/api/v1/auth/token") && method.equals("POST")) {
            signIn(exchange);
            return;
        }
        Long customerId = customerOf(exchange);
        if (customerId == null) {
            error(exchange, 401, "INVALID_AUTH_KEY");
        } else if (path.equals("/api/v1/metadata") && method.equals("GET")) {
            ArrayNode found = json.createArrayNode();
            String ids = ReplacementServer.query(exchange).getOrDefault("storeIds", "");
            for (String id : Arrays.asList(ids.split(","))) {
                ObjectNode store = storesOf(customerId).get(id);
                if (store != null) {
                    found.add(store);
                }
            }
            ReplacementServer.sendJson(exchange, 200, json.writeValueAsString(found));
        } else if (path.equals("/api/v1/metadata") && method.equals("PUT")) {
            JsonNode sent = json.readTree(ReplacementServer.body(exchange));
            String storeId = sent.path("storeId").asText("");
            if (storeId.isEmpty()) {
                error(exchange, 400, "SERVER_ERROR");
                return;
            }
            ObjectNode store = storesOf(customerId).computeIfAbsent(storeId, id -> json.createObjectNode().put("storeId", id));
            store.put("storeName", sent.path("storeName").asText(null));
            store.put("serialNumber", sent.path("serialNumber").asText(null));
            ReplacementServer.sendJson(exchange, 200, json.writeValueAsString(store));
        } else {
            error(exchange, 404, "SERVER_ERROR");
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JsonNode sent = json.readTree(ReplacementServer.body(exchange));
        String[] account = accounts.get(sent.path("account").asText(""));
        if (account == null) {
            error(exchange, 401, "ACCOUNT_UNKNOWN");
            return;
        }
        if (!account[0].equals(sent.path("password").asText(null))) {
            error(exchange, 401, "INVALID_AUTH_KEY");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, Long.parseLong(account[1]));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("accessToken", token);
        answer.put("expiresIn", TOKEN_LIFETIME_S);
        answer.put("customerId", Long.parseLong(account[1]));
        ReplacementServer.sendJson(exchange, 200, json.writeValueAsString(answer));
    }

    private Long customerOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return tokens.get(header.substring("Bearer ".length()));
    }

    private Map<String, ObjectNode> storesOf(long customerId) {
        return stores.computeIfAbsent(customerId, id -> new ConcurrentHashMap<>());
    }

    private void error(HttpExchange exchange, int status, String type) throws IOException {
        ReplacementServer.sendJson(exchange, status, "{\"error\":\"" + type + "\"}");
    }
}
