package roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the room server behind the call screens, which can't be had here. It serves
 * HTTPS on this machine's loopback with the certificate whose public half is res/raw/room_server.crt.
 * POST /join/ROOM joins a room of at most two clients ({"client_id", "initiator"}: the second one
 * to join starts the call); POST /message/ROOM/CLIENT passes its body to the other client;
 * GET /poll/ROOM/CLIENT waits up to two seconds for the next message (204 when none);
 * POST /leave/ROOM/CLIENT leaves, and the other client gets {"type":"bye"}.
 * Start it with: java -cp target/classes roomserver.RoomServer [port, default 8089]
 */
public final class RoomServer {

    public static final int DEFAULT_PORT = 8089;

    private final Map<String, Map<String, BlockingQueue<String>>> rooms = new HashMap<>();

    private RoomServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Room server listening on https://localhost:" + port);
    }

    /** Starts a server on the port, unless one is already listening there. */
    public static void start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "roomserver".toCharArray();
        try (InputStream in = RoomServer.class.getResourceAsStream("room_server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "room-server");
            thread.setDaemon(true);
            return thread;
        }));
        RoomServer rooms = new RoomServer();
        server.createContext("/", rooms::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.length == 3 && path[1].equals("join")) {
                join(exchange, path[2]);
            } else if (path.length == 4 && path[1].equals("message")) {
                reply(exchange, send(path[2], path[3], body) ? 200 : 404, "");
            } else if (path.length == 4 && path[1].equals("poll")) {
                poll(exchange, queue(path[2], path[3]));
            } else if (path.length == 4 && path[1].equals("leave")) {
                leave(path[2], path[3]);
                reply(exchange, 200, "");
            } else {
                reply(exchange, 404, "");
            }
        } catch (InterruptedException e) {
            reply(exchange, 503, "");
        }
    }

    private void join(HttpExchange exchange, String room) throws IOException {
        String client = UUID.randomUUID().toString();
        boolean initiator;
        synchronized (rooms) {
            Map<String, BlockingQueue<String>> clients = rooms.computeIfAbsent(room, key -> new LinkedHashMap<>());
            if (clients.size() >= 2) {
                reply(exchange, 403, "FULL");
                return;
            }
            clients.put(client, new LinkedBlockingQueue<>());
            initiator = clients.size() == 2;
        }
        reply(exchange, 200, "{\"client_id\":\"" + client + "\",\"initiator\":" + initiator + "}");
    }

    /** Queues the message for every other client of the room; false when the sender is not in it. */
    private boolean send(String room, String client, String message) {
        synchronized (rooms) {
            Map<String, BlockingQueue<String>> clients = rooms.get(room);
            if (clients == null || !clients.containsKey(client)) {
                return false;
            }
            clients.forEach((other, queue) -> {
                if (!other.equals(client)) {
                    queue.add(message);
                }
            });
            return true;
        }
    }

    private BlockingQueue<String> queue(String room, String client) {
        synchronized (rooms) {
            Map<String, BlockingQueue<String>> clients = rooms.get(room);
            return clients == null ? null : clients.get(client);
        }
    }

    private void poll(HttpExchange exchange, BlockingQueue<String> queue) throws IOException, InterruptedException {
        if (queue == null) {
            reply(exchange, 404, "");
            return;
        }
        String message = queue.poll(2, TimeUnit.SECONDS);
        reply(exchange, message == null ? 204 : 200, message == null ? "" : message);
    }

    private void leave(String room, String client) {
        send(room, client, "{\"type\":\"bye\"}");
        synchronized (rooms) {
            Map<String, BlockingQueue<String>> clients = rooms.get(room);
            if (clients != null) {
                clients.remove(client);
                if (clients.isEmpty()) {
                    rooms.remove(room);
                }
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
