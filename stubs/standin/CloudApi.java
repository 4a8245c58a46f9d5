package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the nSwitch cloud device API, the server that commands the devices; the real one
 * can't be had here. It listens on a loopback port for whatever host the app names (runs and tests
 * point the app at it with http.proxyHost=127.0.0.1 and http.proxyPort=its port), keeps each
 * device's parameters, seeded from devices.json beside it, and serves:
 * GET /api/devices/UUID/monitor answers {"parameters":{...}} on one line ({} for an unknown UUID);
 * POST /api/devices/UUID/action takes {"parameters":{...}} and merges it into that device's
 * parameters, nested objects key by key, each existing key keeping its place.
 */
public final class CloudApi {
    private final HttpServer server;
    private final Map<String, JsonObject> devices = new HashMap<>();

    public CloudApi(int port) throws IOException {
        InputStreamReader seed = new InputStreamReader(CloudApi.class.getResourceAsStream("devices.json"), StandardCharsets.UTF_8);
        for (Map.Entry<String, JsonElement> device : JsonParser.parseReader(seed).getAsJsonObject().entrySet()) {
            devices.put(device.getKey(), device.getValue().getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/devices/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A copy of the parameters the stand-in holds for uuid. */
    public synchronized JsonObject parameters(String uuid) {
        return devices.getOrDefault(uuid, new JsonObject()).deepCopy();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        int status = 404;
        String answer = "";
        if (path.length == 5 && path[4].equals("monitor") && method.equals("GET")) {
            JsonObject monitor = new JsonObject();
            monitor.add("parameters", parameters(path[3]));
            status = 200;
            answer = monitor.toString() + "\n";
        } else if (path.length == 5 && path[4].equals("action") && method.equals("POST")) {
            try {
                JsonElement action = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                action(path[3], action.getAsJsonObject().getAsJsonObject("parameters"));
                status = 200;
            } catch (RuntimeException e) {
                status = 400;
                answer = String.valueOf(e.getMessage());
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void action(String uuid, JsonObject parameters) {
        merge(devices.computeIfAbsent(uuid, key -> new JsonObject()), parameters);
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Starts the stand-in on its own: the port is the first argument, 8080 by default. */
    public static void main(String[] args) throws IOException {
        CloudApi api = new CloudApi(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud API stand-in on 127.0.0.1:" + api.port());
    }
}
