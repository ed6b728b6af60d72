package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the login (VH) server at https://vh-server.example/ and the app-update file host at
 * https://qa-server.example/. It answers, from the data it is given, the calls the app makes at
 * login and start: the token (CCHGetToken), the configuration (CCHGetConfiguration), the default
 * firmware list (CCHGetALLDefaultFW) and its files, the update check (UpgradeData) and the APK.
 * Credentials are checked against the users it holds (400 for unknown ones, as the app expects);
 * every other call needs a token it issued (401 otherwise). It also keeps the two status uploads
 * of the upload service (CCHAddFaultyDefaultSerialStatus, CCHAddFaultyDefaultSerialDeepSleepStatus)
 * as it receives them.
 */
public class LoginServer {

    /** Host of the login API and the firmware files. */
    private static final String VH_HOST = "vh-server.example";
    /** Host of the app-update files. */
    private static final String UPDATE_HOST = "qa-server.example";
    /** The application id the update check names the app by. */
    private static final String APP_ID = "com.melretia.fddfusync.gbrone";

    private static final class User {
        final String password;
        final List<String> phoneMacs;

        User(String password, List<String> phoneMacs) {
            this.password = password;
            this.phoneMacs = phoneMacs;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> firmwareFiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> appFiles = new ConcurrentHashMap<>();
    private volatile JsonObject configuration = new JsonObject();
    private volatile JsonObject firmwareList = null;
    private volatile String newestVersion = null;
    private volatile boolean newestReleased;
    private volatile int newestId;
    private volatile String newestFile;
    private final List<JsonObject> serialStatuses = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> deepSleepStatuses = Collections.synchronizedList(new ArrayList<>());

    /**
     * Adds a user. With phone MACs, the login answer lists them and the app accepts only those
     * phones; without, any phone may log in.
     */
    public LoginServer addUser(String userName, String password, String... phoneMacs) {
        users.put(userName, new User(password, phoneMacs.length == 0 ? null : Arrays.asList(phoneMacs)));
        return this;
    }

    /** The configuration handed to every logged-in phone. */
    public LoginServer setConfiguration(int connectionTimeInterval, boolean dataDownload, int rssi, boolean dfuEnable) {
        JsonObject json = new JsonObject();
        json.addProperty("ConnectionTimeInterval", connectionTimeInterval);
        json.addProperty("DataDownload", dataDownload);
        json.addProperty("RSSI", rssi);
        json.addProperty("DFUEnable", dfuEnable);
        configuration = json;
        return this;
    }

    /**
     * The default firmware of both device types, served under /{fileId}/{path} on the login host.
     */
    public LoginServer setFirmware(String fileId, String gbr1Path, float gbr1Version, byte[] gbr1,
                                   String ffmbPath, float ffmbVersion, byte[] ffmb) {
        JsonObject json = new JsonObject();
        json.addProperty("FileID", fileId);
        json.addProperty("GBR1FilePath", gbr1Path);
        json.addProperty("GBR1FWVersion", gbr1Version);
        json.addProperty("FFM-BFilePath", ffmbPath);
        json.addProperty("FFM-BFWVersion", ffmbVersion);
        firmwareFiles.clear();
        firmwareFiles.put(("/" + fileId + "/" + gbr1Path).toLowerCase(Locale.ROOT), gbr1);
        firmwareFiles.put(("/" + fileId + "/" + ffmbPath).toLowerCase(Locale.ROOT), ffmb);
        firmwareList = json;
        return this;
    }

    /**
     * The newest app build, served under /{id}/{fileName} on the update host; released builds are
     * named as the production file, the others as the QA file.
     */
    public LoginServer setNewestApp(String version, boolean released, int id, String fileName, byte[] apk) {
        newestVersion = version;
        newestReleased = released;
        newestId = id;
        newestFile = fileName;
        appFiles.clear();
        appFiles.put(("/" + id + "/" + fileName).toLowerCase(Locale.ROOT), apk);
        return this;
    }

    /** The default-serial configuration results received (CCHAddFaultyDefaultSerialStatus), oldest first. */
    public List<JsonObject> serialStatuses() {
        synchronized (serialStatuses) {
            return new ArrayList<>(serialStatuses);
        }
    }

    /** The deep-sleep and firmware results received (CCHAddFaultyDefaultSerialDeepSleepStatus), oldest first. */
    public List<JsonObject> deepSleepStatuses() {
        synchronized (deepSleepStatuses) {
            return new ArrayList<>(deepSleepStatuses);
        }
    }

    /** Ends every session, as the server does when tokens expire. */
    public void expireTokens() {
        tokens.clear();
    }

    /**
     * Adds this server's routes to the replacement server; the firmware files are routed under
     * the file id set before this call.
     */
    public LoginServer register(ReplacementServer server) {
        server.route(VH_HOST, "/api/v1/AdvertiseValidateLog/", this::api);
        server.route(VH_HOST, "/api/v1/FaultyBatch/CCHGetConfiguration", this::api);
        server.route(VH_HOST, "/api/v1/FaultyBatch/CCHGetALLDefaultFW", this::api);
        server.route(VH_HOST, "/api/v1/FaultyBatch/CCHAddFaultyDefaultSerial", this::api);
        if (firmwareList != null) {
            server.route(VH_HOST, "/" + firmwareList.get("FileID").getAsString() + "/", exchange -> file(exchange, firmwareFiles));
        }
        server.route(UPDATE_HOST, "/", exchange -> file(exchange, appFiles));
        return this;
    }

    private void api(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            ReplacementServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String path = ReplacementServer.path(exchange).toLowerCase(Locale.ROOT);
        String body = new String(ReplacementServer.body(exchange), StandardCharsets.UTF_8);
        if (path.endsWith("/advertisevalidatelog/cchgettoken")) {
            login(exchange, ReplacementServer.form(body));
        } else if (path.endsWith("/faultybatch/cchgetconfiguration")) {
            withToken(exchange, ReplacementServer.form(body).get("SToken"), configuration);
        } else if (path.endsWith("/faultybatch/cchgetalldefaultfw") && firmwareList != null) {
            withToken(exchange, ReplacementServer.form(body).get("SToken"), firmwareList);
        } else if (path.endsWith("/advertisevalidatelog/upgradedata")) {
            versionCheck(exchange, body);
        } else if (path.endsWith("/faultybatch/cchaddfaultydefaultserialstatus")) {
            status(exchange, body, serialStatuses);
        } else if (path.endsWith("/faultybatch/cchaddfaultydefaultserialdeepsleepstatus")) {
            status(exchange, body, deepSleepStatuses);
        } else {
            ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String userName = form.get("UserName");
        String password = form.get("Password");
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty() || form.get("MAC") == null) {
            ReplacementServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        User user = users.get(userName);
        if (user == null || !user.password.equals(password)) {
            ReplacementServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, userName);
        JsonObject json = new JsonObject();
        json.addProperty("Status", true);
        json.addProperty("Message", "");
        json.addProperty("SToken", token);
        if (user.phoneMacs != null) {
            json.add("WifiMACs", new Gson().toJsonTree(user.phoneMacs));
        }
        ReplacementServer.sendJson(exchange, 200, json.toString());
    }

    private void withToken(HttpExchange exchange, String token, JsonObject answer) throws IOException {
        if (issued(exchange, token)) {
            ReplacementServer.sendJson(exchange, 200, answer.toString());
        }
    }

    /** Whether this server issued the token; answers 401 when not. */
    private boolean issued(HttpExchange exchange, String token) throws IOException {
        if (token == null || !tokens.containsKey(token)) {
            ReplacementServer.send(exchange, 401, "text/plain", new byte[0]);
            return false;
        }
        return true;
    }

    /**
     * The JSON body of a call that carries a token this server issued; null once the call is
     * answered 400 (no JSON object) or 401 (no such token).
     */
    private JsonObject jsonWithToken(HttpExchange exchange, String body) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            ReplacementServer.send(exchange, 400, "text/plain", new byte[0]);
            return null;
        }
        String token = request.has("SToken") ? request.get("SToken").getAsString() : null;
        return issued(exchange, token) ? request : null;
    }

    private void versionCheck(HttpExchange exchange, String body) throws IOException {
        JsonObject request = jsonWithToken(exchange, body);
        if (request == null) {
            return;
        }
        if (!request.has("AppVersion") || !request.has("AppversionCode")
                || !APP_ID.equals(request.get("AppversionCode").getAsString())) {
            ReplacementServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JsonObject json = new JsonObject();
        boolean available = newestVersion != null && compareVersions(newestVersion, request.get("AppVersion").getAsString()) > 0;
        json.addProperty("IsUpgradeAvailable", available);
        if (available) {
            json.addProperty("IsReleased", newestReleased);
            json.addProperty(newestReleased ? "ProdID" : "QaID", newestId);
            json.addProperty(newestReleased ? "ProdFilePath" : "QaFilePath", newestFile);
        }
        ReplacementServer.sendJson(exchange, 200, json.toString());
    }

    /** Keeps a JSON status upload that carries a token this server issued. */
    private void status(HttpExchange exchange, String body, List<JsonObject> store) throws IOException {
        JsonObject request = jsonWithToken(exchange, body);
        if (request != null) {
            store.add(request);
            ReplacementServer.sendJson(exchange, 200, "{\"Status\":true}");
        }
    }

    private static void file(HttpExchange exchange, Map<String, byte[]> files) throws IOException {
        String path = ReplacementServer.path(exchange).toLowerCase(Locale.ROOT);
        byte[] data = files.get(path);
        if (!"GET".equals(exchange.getRequestMethod()) || data == null) {
            ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ReplacementServer.send(exchange, 200, "application/octet-stream", data);
    }

    /** Compares dotted version numbers part by part: "1.10" is newer than "1.9". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
