package com.gardemex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server of the test's own for the purchase verification (the API stand-in refuses every token):
 * it answers each updater/inapp_purchase/verify_purchase.php request with a set reply and keeps the
 * request's form. While open, the app's API setting points at it; close restores the setting.
 */
final class VerifyServer implements AutoCloseable {

    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String apiUrl = System.getProperty("gardemex.api.url");

    VerifyServer(String reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updater/inapp_purchase/verify_purchase.php", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("gardemex.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void close() {
        System.setProperty("gardemex.api.url", apiUrl);
        server.stop(0);
    }
}
