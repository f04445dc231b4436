/*
 * Stands in for the karaoke player over real HTTP on the loopback port the app is told to use.
 * Handler threads append to the concurrent collections while the test thread reads them and
 * changes replies or silent paths mid-test. until bridges Robolectric's paused main looper and the
 * real time that background requests take.
 */
package com.zalretix.karaokeremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' player on 127.0.0.1:14617: records every request and answers each path with the
 * reply set for it, or an empty body; a silent path is left open with no answer.
 */
class PlayerServer {
    final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final Set<String> silent = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    PlayerServer() throws IOException {
        // The port is fixed, so creating a second server while one runs fails to bind; each server
        // must be stopped before the next is made.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 14617), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            requests.add(uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if (silent.contains(uri.getPath())) {
                // Returning without sending headers leaves the client waiting; the timeout test
                // relies on this.
                return;
            }
            byte[] body = replies.getOrDefault(uri.getPath(), "").getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, so a path with no reply set gets an empty 200.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper in small steps, with short real waits for the app's background
     * requests, until done holds; fails after 10 s of real time.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("the app did not get there in time", done.getAsBoolean());
    }
}
