package com.valriria;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A server on 127.0.0.1 that answers the https addresses the app names, by path. The https route
 * is set once per test JVM and reads the port of the server running now.
 */
final class LocalServer implements AutoCloseable {
    /**
     * The property holds the current port and also marks that route has already run.
     */
    private static final String PORT = "valriria.test.https.port";
    private final HttpServer server;
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * A per-path status override. Without one, a path answers 200 when it has a body and 404 when
     * it does not.
     */
    final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /** Paths whose body stops halfway until the server closes. */
    final Set<String> stalled = ConcurrentHashMap.newKeySet();
    private final CountDownLatch closing = new CountDownLatch(1);
    /** Counts down once a stalled body has sent its first half. */
    final CountDownLatch stalling = new CountDownLatch(1);

    LocalServer() throws IOException {
        route();
        // Port 0 lets the system choose a free port, and backlog 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.getOrDefault(path, new byte[0]);
            int code = codes.getOrDefault(path, bodies.containsKey(path) ? 200 : 404);
            // Length -1 means no response body. An unmapped path answers 404 with no body, and a
            // path mapped to an empty array answers 200 with no body.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (stalled.contains(path)) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    stalling.countDown();
                    try {
                        // The full length was already declared, so the client sees half a body.
                        // The wait is capped so that a server that is never released does not
                        // block its thread forever.
                        closing.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    return;
                }
                out.write(body);
            } catch (IOException dropped) {
                // The client went away, as a cancelled download does.
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    }

    private static void route() {
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so the property guards
        // against a second call.
        if (System.getProperty(PORT) != null) return;
        System.setProperty(PORT, "0");
        // Returning null for other protocols leaves them with their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL url) throws IOException {
                        // The port is read again on every open, so connections follow whichever
                        // server last set the property.
                        return new URL("http", "127.0.0.1", Integer.getInteger(PORT),
                                url.getFile()).openConnection();
                    }
                });
    }

    /** Ends the stalled bodies: their connections close with half the body sent. */
    void release() {
        closing.countDown();
    }

    @Override public void close() {
        release();
        server.stop(0);
    }
}
