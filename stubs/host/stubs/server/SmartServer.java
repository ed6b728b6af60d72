package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Smart server of the three stages (https://production.example/,
 * https://testing.example/, https://alternate.example/) that sdk/SmartServerAPI and
 * sdk/WSDeviceStaticMac call. It answers the device lookup (getDeviceByStaticMac) from the
 * devices it is given, decodes and keeps the binary uploads of DataUploader.ashx (event data,
 * images and command results) and keeps the rows of DataUploadDownloadLog. Every call must carry
 * the bdToken of its stage (401 otherwise); paths match without regard to case.
 */
public class SmartServer {

    /** The stage hosts with the bdToken each expects, as sdk/SmartServerAPI sends them. */
    public static final Map<String, String> STAGE_TOKENS = Map.of(
            "production.example", "BD_TOKEN_PRODUCTION_PLACEHOLDER",
            "testing.example", "BD_TOKEN_QA_PLACEHOLDER",
            "alternate.example", "BD_TOKEN_VISION_PLACEHOLDER");

    /** A device the server knows: the whitelist entry the lookup answers with. */
    public static class Device {
        public int smartDeviceTypeId;
        public String smartDeviceSN = "";
        public String actualMAC = "";
        public String staticMAC = "";
        public String iBeaconUUID = "";
        public int iBeaconMajor;
        public int iBeaconMinor;
        public String eddystoneUIDInstance = "";
        public String eddystoneUIDNamespace = "";
        public String eddystoneURL = "";
        public boolean isDoubleDoorSupported;
        public String defaultPassword = "";
        public String[] passwordGroups = {"", "", "", "", ""};
    }

    /** One body of DataUploader.ashx: type 1 event data, 2 an image, 3 command results. */
    public static class Upload {
        /** The body after the hub MAC and the type byte. */
        public final byte[] data;

        Upload(byte[] data) {
            this.data = data;
        }
    }

    /** One executed device command, as a type 3 upload carries it. */
    public static class CommandResult {
        public String deviceMac;
        public boolean success;
    }

    private final Map<String, Device> devicesByMac = new ConcurrentHashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<CommandResult> commandResults = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> logRows = Collections.synchronizedList(new ArrayList<>());

    /** Adds a device, found by its actual MAC and by its static MAC. */
    public SmartServer addDevice(Device device) {
        devicesByMac.put(device.actualMAC.toUpperCase(Locale.ROOT), device);
        if (!device.staticMAC.isEmpty()) {
            devicesByMac.put(device.staticMAC.toUpperCase(Locale.ROOT), device);
        }
        return this;
    }

    /** Adds this server's routes on the three stage hosts to the replacement server. */
    public SmartServer register(ReplacementServer server) {
        for (String host : STAGE_TOKENS.keySet()) {
            server.route(host, "/controllers/mobilev2/info/getdevicebystaticmac", this::lookup);
            server.route(host, "/controllers/datauploader.ashx", this::upload);
            server.route(host, "/controllers/mobilev2/upload/datauploaddownloadlog", this::log);
        }
        return this;
    }

    /** The binary uploads received, oldest first. */
    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** The command results decoded from type 3 uploads, oldest first. */
    public List<CommandResult> commandResults() {
        synchronized (commandResults) {
            return new ArrayList<>(commandResults);
        }
    }

    /** The upload/download log rows received, each with the gwMac it came with. */
    public List<Map<String, String>> logRows() {
        synchronized (logRows) {
            return new ArrayList<>(logRows);
        }
    }

    private static String host(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        return colon >= 0 ? host.substring(0, colon) : host;
    }

    private static boolean tokenMatches(HttpExchange exchange, String bdToken) {
        return bdToken != null && bdToken.equals(STAGE_TOKENS.get(host(exchange)));
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        ReplacementServer.sendJson(exchange, 401, "{\"success\":false,\"statusCode\":401,\"message\":\"Invalid bdToken\"}");
    }

    private void lookup(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.form(new String(ReplacementServer.body(exchange), StandardCharsets.UTF_8));
        if (!tokenMatches(exchange, form.get("bdToken"))) {
            refuse(exchange);
            return;
        }
        String mac = form.getOrDefault("deviceMac", "");
        if (mac.isEmpty()) {
            mac = form.getOrDefault("deviceStaticMac", "");
        }
        Device device = devicesByMac.get(mac.toUpperCase(Locale.ROOT));
        if (device == null) {
            ReplacementServer.sendJson(exchange, 200, "{\"success\":false,\"statusCode\":404,\"message\":\"Device not found\"}");
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("statusCode", 200);
        json.addProperty("success", true);
        json.addProperty("smartDeviceTypeId", device.smartDeviceTypeId);
        json.addProperty("smartDeviceSN", device.smartDeviceSN);
        json.addProperty("actualMAC", device.actualMAC);
        json.addProperty("staticMAC", device.staticMAC);
        json.addProperty("iBeaconUUID", device.iBeaconUUID);
        json.addProperty("iBeaconMajor", device.iBeaconMajor);
        json.addProperty("iBeaconMinor", device.iBeaconMinor);
        json.addProperty("eddystoneUIDInstance", device.eddystoneUIDInstance);
        json.addProperty("eddystoneUIDNamespace", device.eddystoneUIDNamespace);
        json.addProperty("eddystoneURL", device.eddystoneURL);
        json.addProperty("isDoubleDoorSupported", device.isDoubleDoorSupported);
        json.addProperty("defaultPassword", device.defaultPassword);
        for (int i = 0; i < 5; i++) {
            json.addProperty("passwordGroup" + (i + 1), device.passwordGroups[i]);
        }
        ReplacementServer.sendJson(exchange, 200, json.toString());
    }

    /**
     * Body: the hub MAC (6 bytes), the type byte, then the data. Type 3 data is a UInt16 count
     * and that many command results, little-endian, strings as a UInt16 length and UTF-8 bytes.
     */
    private void upload(HttpExchange exchange) throws IOException {
        if (!tokenMatches(exchange, ReplacementServer.query(exchange).get("bdToken"))) {
            refuse(exchange);
            return;
        }
        byte[] body = ReplacementServer.body(exchange);
        if (body.length < 7) {
            ReplacementServer.sendJson(exchange, 400, "{\"success\":false,\"message\":\"Body too short\"}");
            return;
        }
        int type = body[6] & 0xFF;
        byte[] data = Arrays.copyOfRange(body, 7, body.length);
        if (type == 3) {
            try {
                List<CommandResult> results = decodeCommandResults(data);
                commandResults.addAll(results);
            } catch (RuntimeException e) {
                ReplacementServer.sendJson(exchange, 400, "{\"success\":false,\"message\":\"Bad command results\"}");
                return;
            }
        } else if (type != 1 && type != 2) {
            ReplacementServer.sendJson(exchange, 400, "{\"success\":false,\"message\":\"Unknown type " + type + "\"}");
            return;
        }
        uploads.add(new Upload(data));
        ReplacementServer.sendJson(exchange, 200, "{\"success\":true}");
    }

    private static List<CommandResult> decodeCommandResults(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = buffer.getShort() & 0xFFFF;
        List<CommandResult> results = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CommandResult result = new CommandResult();
            byte[] mac = new byte[6];
            buffer.get(mac);
            result.deviceMac = mac(mac);
            buffer.getInt();    // SmartDeviceCommandId
            buffer.getInt();    // SmartDeviceTypeCommandId
            result.success = buffer.get() == 1;
            buffer.getInt();    // ExecutedAt
            string(buffer);     // Value
            string(buffer);     // Result
            buffer.getInt();    // ModifiedByUserId
            results.add(result);
        }
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException(buffer.remaining() + " bytes left over");
        }
        return results;
    }

    private static String string(ByteBuffer buffer) {
        byte[] text = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(text);
        return new String(text, StandardCharsets.UTF_8);
    }

    private static String mac(byte[] bytes) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return mac.toString();
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = ReplacementServer.form(new String(ReplacementServer.body(exchange), StandardCharsets.UTF_8));
        if (!tokenMatches(exchange, form.get("bdToken"))) {
            refuse(exchange);
            return;
        }
        JsonArray rows;
        try {
            rows = JsonParser.parseString(form.getOrDefault("data", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            ReplacementServer.sendJson(exchange, 200, "{\"success\":false,\"message\":\"data is not a JSON array\"}");
            return;
        }
        for (JsonElement element : rows) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("gwMac", form.getOrDefault("gwMac", ""));
            for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
                row.put(field.getKey(), field.getValue().isJsonNull() ? "" : field.getValue().getAsString());
            }
            logRows.add(row);
        }
        ReplacementServer.sendJson(exchange, 200, "{\"success\":true}");
    }
}
