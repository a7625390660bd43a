/*
 * Stand-in for the push backend that AppEngageSDK talks to (https://pushcare.net in MainActivity), which
 * can't be had here. It answers the ten calls that the SDK makes, on the JDK's HTTP server bound to
 * 127.0.0.1, and keeps apps, devices, heartbeats and the marks that devices send in memory. The push
 * messages and popups to send are the operator's input, read at start from a JSON file:
 * {"messages": [{"message_id", "title", "body", ...}], "popups": [...]}. Every call is printed as a line.
 *
 * Run alone: java -cp <test classes>:<android-all or org.json> pushbackend.PushBackendStub FILE [PORT]
 */
package pushbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBackendStub {
    private static final String PUSH_DELIVERED = "POST /api/apps/push/delivered";
    private static final String POPUP_SEEN = "POST /api/apps/popup/seen";

    private static class App {
        final String id;
        final String key = UUID.randomUUID().toString();
        int installCount;

        App(String id) {
            this.id = id;
        }
    }

    private static class Device {
        final String id;
        int lastSequenceNumber;
        // Mark call ("POST /api/apps/push/delivered", ...) -> message_id -> the body that marked it
        final Map<String, Map<String, JSONObject>> marks = new HashMap<>();

        Device(String id) {
            this.id = id;
        }
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JSONArray messages;
    private final JSONArray popups;
    private final Map<String, App> appsByPackage = new HashMap<>();
    private final Map<String, App> appsById = new HashMap<>();
    private final Map<String, Device> devicesByUuid = new HashMap<>();
    private final Map<String, Device> devicesById = new HashMap<>();
    private final HttpServer server;

    /** Each call taken, as "METHOD path body" for POST and "METHOD path query" for GET. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public PushBackendStub(String messagesJson, int port) throws IOException, JSONException {
        JSONObject queued = new JSONObject(messagesJson);
        messages = queued.optJSONArray("messages") == null ? new JSONArray() : queued.getJSONArray("messages");
        popups = queued.optJSONArray("popups") == null ? new JSONArray() : queued.getJSONArray("popups");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[stub] listening on 127.0.0.1:" + server.getAddress().getPort()
                + " with " + messages.length() + " push messages and " + popups.length() + " popups");
    }

    public static void main(String[] args) throws IOException, JSONException {
        String messagesJson = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new PushBackendStub(messagesJson, args.length > 1 ? Integer.parseInt(args[1]) : 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        boolean get = "GET".equals(exchange.getRequestMethod());
        String request = get ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(call + " " + request);
        System.out.println("[stub] " + call + " " + request);

        int status = 200;
        JSONObject reply;
        try {
            reply = answer(call, get ? query(request) : new JSONObject(request));
        } catch (Refused e) {
            status = e.status;
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject request) throws Refused, JSONException {
        switch (call) {
            case "POST /api/apps/register":
                return registerApp(request.getString("package_name"));
            case "POST /api/apps/devices/register":
                return registerDevice(request);
            case "POST /api/apps/heartbeat":
                device(request).lastSequenceNumber = request.getInt("sequence_number");
                return new JSONObject().put("user_status", "active");
            case "GET /api/apps/push/poll":
                return new JSONObject().put("messages", unmarked(messages, device(request), PUSH_DELIVERED));
            case "GET /api/apps/popup/poll":
                return new JSONObject().put("popups", unmarked(popups, device(request), POPUP_SEEN));
            case PUSH_DELIVERED:
            case "POST /api/apps/push/clicked":
            case POPUP_SEEN:
            case "POST /api/apps/popup/dismissed":
            case "POST /api/apps/popup/clicked":
                device(request).marks.computeIfAbsent(call, c -> new HashMap<>())
                        .put(request.getString("message_id"), request);
                return new JSONObject().put("status", "recorded");
            default:
                throw new Refused(404, "no such call: " + call);
        }
    }

    private JSONObject registerApp(String packageName) throws JSONException {
        App app = appsByPackage.get(packageName);
        String status = app == null ? "registered" : "already_registered";
        if (app == null) {
            app = new App("app_" + (appsById.size() + 1));
            appsByPackage.put(packageName, app);
            appsById.put(app.id, app);
        }
        return new JSONObject().put("app_id", app.id).put("app_key", app.key).put("status", status);
    }

    private JSONObject registerDevice(JSONObject request) throws Refused, JSONException {
        App app = appsById.get(request.getString("app_id"));
        if (app == null || !app.key.equals(request.getString("app_key"))) {
            throw new Refused(403, "wrong app_id or app_key");
        }
        String uuid = app.id + "/" + request.getString("device_uuid");
        Device device = devicesByUuid.get(uuid);
        String status = device == null ? "registered" : "already_registered";
        if (device == null) {
            device = new Device("device_" + (devicesById.size() + 1));
            devicesByUuid.put(uuid, device);
            devicesById.put(device.id, device);
            app.installCount++;
        }
        return new JSONObject().put("device_id", device.id).put("status", status)
                .put("install_count", app.installCount);
    }

    private Device device(JSONObject request) throws Refused, JSONException {
        Device device = devicesById.get(request.getString("device_id"));
        if (device == null) {
            throw new Refused(404, "unknown device");
        }
        return device;
    }

    private static JSONArray unmarked(JSONArray queued, Device device, String mark) throws JSONException {
        Map<String, JSONObject> marked = device.marks.getOrDefault(mark, Map.of());
        JSONArray pending = new JSONArray();
        for (int i = 0; i < queued.length(); i++) {
            JSONObject message = queued.getJSONObject(i);
            if (!marked.containsKey(message.optString("message_id"))) {
                pending.put(message);
            }
        }
        return pending;
    }

    private static JSONObject query(String query) throws JSONException {
        JSONObject parameters = new JSONObject();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }
}
