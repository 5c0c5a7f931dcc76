/*
 * Runs a local HTTP server for the tests. Each request is queued as text for take, and every
 * request gets the same configurable status and body.
 */
package com.brarinex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A server on 127.0.0.1 that records each request as "METHOD /path body" and answers as set. */
public class TestServer implements AutoCloseable {
    /**
     * Volatile, because the server's handler thread reads status and answer while tests set them.
     */
    public volatile int status = 200;
    public volatile String answer = "{}";
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A GET with no body is recorded with a trailing space, for example "GET /ads/banner
            // ".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is given in bytes, not characters, so non-ASCII answers are sent whole.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next request, or null after the given wait. */
    public String take(long millis) throws InterruptedException {
        // With 0 it returns only a request that has already arrived, and null otherwise.
        return requests.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
