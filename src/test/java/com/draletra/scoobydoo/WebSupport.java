/*
 * Starts one shared page server per JVM behind a synchronized null check, so tests may call
 * openBrowser repeatedly. Each request reads its page from disk, and a HEAD request also records
 * its Cookie header in lastHeadCookie. captureLog swaps System.err out only for the duration of
 * one action.
 */
package com.draletra.scoobydoo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the pages under src/test/resources/pages on the loopback port of the url property, opens a browser
 * through BaseTest as a suite does, and captures what the library logs.
 */
public final class WebSupport {

    /**
     * Must match the port bound in startPageServer and the url the test configuration points at.
     */
    public static final String BASE_URL = "http://127.0.0.1:45884/";
    private static HttpServer pageServer;
    /**
     * Volatile because the server thread writes it on HEAD requests and tests read it; null when
     * the request had no Cookie header.
     */
    public static volatile String lastHeadCookie;

    private WebSupport() {
    }

    public static synchronized void startPageServer() throws IOException {
        if (pageServer != null) {
            return;
        }
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 45884), 0);
        pageServer.createContext("/", exchange -> {
            // The request path is resolved under the pages directory, so /index.html maps to
            // src/test/resources/pages/index.html.
            Path page = Paths.get("src/test/resources/pages", exchange.getRequestURI().getPath());
            boolean found = Files.isRegularFile(page);
            byte[] body = found ? Files.readAllBytes(page) : "not found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                lastHeadCookie = exchange.getRequestHeaders().getFirst("Cookie");
            }
            // Missing files get a 404 with a short text body; HEAD requests get the status and no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        pageServer.start();
    }

    public static BaseTest openBrowser() throws Exception {
        startPageServer();
        BaseTest baseTest = new BaseTest() {
        };
        baseTest.configFactory("web", "test", "chrome", "disabled");
        return baseTest;
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action and returns what was logged meanwhile (the SLF4J binding of the tests writes to System.err).
     */
    public static String captureLog(Action action) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
            // Replays the captured output to the real stderr so it still shows in the build
            // output, even when the action throws.
            original.print(captured);
        }
        return captured.toString();
    }
}
