package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the nSwitch device's configuration link (a device, which can't be had here): a TCP
 * server on a loopback port that speaks in lines of JSON. To {"operation":"scan"} it answers
 * {"SSID0":{"name":..,"signal":..},...} built from the networks it is given; a
 * {"operation":"config","parameters":{...}} line is kept, so that a run can read back what the
 * device got. It also counts the connections that the app closed.
 */
public final class DeviceLink {
    private final ServerSocket server;
    private final JsonObject networks = new JsonObject();
    private final List<JsonObject> configs = new CopyOnWriteArrayList<>();
    private final AtomicInteger closed = new AtomicInteger();

    /** networks: NAME=SIGNAL pairs, such as Home=-45. */
    public DeviceLink(int port, String... networks) throws IOException {
        for (int i = 0; i < networks.length; i++) {
            String[] network = networks[i].split("=");
            JsonObject ssid = new JsonObject();
            ssid.addProperty("name", network[0]);
            ssid.addProperty("signal", Integer.parseInt(network[1]));
            this.networks.add("SSID" + i, ssid);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "device-link");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The parameters of each config line received, in order. */
    public List<JsonObject> configs() {
        return configs;
    }

    public int closedConnections() {
        return closed.get();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "device-link-connection");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject message = JsonParser.parseString(line).getAsJsonObject();
                String operation = message.get("operation").getAsString();
                if (operation.equals("scan")) {
                    out.println(networks);
                } else if (operation.equals("config")) {
                    configs.add(message.getAsJsonObject("parameters"));
                    System.out.println("device stand-in got " + line);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("device stand-in: " + e);
        }
        closed.incrementAndGet();
    }

    /** Starts the stand-in on its own: the port, then NAME=SIGNAL networks. */
    public static void main(String[] args) throws Exception {
        String[] networks = java.util.Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        DeviceLink link = new DeviceLink(args.length > 0 ? Integer.parseInt(args[0]) : 8266, networks);
        System.out.println("device stand-in on 127.0.0.1:" + link.port());
        Thread.currentThread().join();
    }
}
