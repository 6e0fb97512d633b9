/*
 * Runs RestAssuredWrapper against an in-process HTTP server on a free loopback port. The server
 * records the last request it received and answers each one with status 200, a JSON body and a
 * session cookie. Tests build requests with the settings builder and send them through a wrapper
 * whose apiLogLevel is set on one shared Configuration. They then check the recorded method,
 * query, headers and body, the auth headers, and the captured log with its censored secrets. Only
 * the last request is kept, so each check must follow the call it refers to.
 */
package com.draletra.scoobydoo;

import com.draletra.scoobydoo.RestAssuredWrapper.LogLevel;
import com.draletra.scoobydoo.configuration.Configuration;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.restassured.http.ContentType;
import io.restassured.http.Header;
import io.restassured.mapper.ObjectMapperType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Cookie;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static io.restassured.RestAssured.given;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

public class RestAssuredWrapperTest {

    /**
     * One request as the server saw it; the query is kept raw, so repeated parameters appear in
     * the order they were sent.
     */
    private record Received(String method, String query, Headers headers, String body) {
    }

    private HttpServer apiServer;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it after
     * each call returns.
     */
    private volatile Received received;
    private String endpoint;
    private Configuration config;

    @BeforeClass
    public void startApiServer() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back when the
        // endpoint is built.
        apiServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        apiServer.createContext("/", exchange -> {
            received = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = "{\"answer\":\"received\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Set-Cookie", "PLAY_SESSION=server-session-value");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A HEAD response carries no body, so a length of -1 tells the server that none
            // follows.
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        apiServer.start();
        endpoint = "http://127.0.0.1:" + apiServer.getAddress().getPort() + "/items";
        // Test environment with the parameter store disabled; wrapper() later adds apiLogLevel to
        // this single instance.
        config = new Configuration("test", "disabled");
    }

    @AfterClass(alwaysRun = true)
    public void stopApiServer() {
        apiServer.stop(0);
    }

    private RestAssuredWrapperSettings.Builder request() {
        return new RestAssuredWrapperSettings.Builder().toEndpoint(endpoint);
    }

    private RestAssuredWrapper wrapper(String apiLogLevel) {
        // The level is written to the shared config before the wrapper is built, replacing
        // whatever an earlier test set.
        config.addProperty("apiLogLevel", apiLogLevel);
        return new RestAssuredWrapper(config);
    }

    @Test
    public void sendsEachMethodWithItsQueryHeadersCookiesAndBody() {
        RestAssuredWrapper wrapper = wrapper("all");

        wrapper.get(request().querying("page", "2")
                        .queryingRepeatedParameter("id", List.of("1", "2"))
                        .addHeader(new Header("X-Request", "yes"))
                        .addCookie("first", "1")
                        .addCookie(new Cookie("second", "2")))
                .statusCode(200);
        assertEquals(received.method(), "GET");
        assertTrue(received.query().contains("page=2"));
        assertTrue(received.query().contains("id=1&id=2"));
        assertEquals(received.headers().getFirst("X-Request"), "yes");
        // Both cookies arrive in one Cookie header, joined with ';' in the order they were added.
        assertEquals(received.headers().getFirst("Cookie"), "first=1;second=2");

        wrapper.post(request().withBody(Map.of("name", "scooby"), ObjectMapperType.JACKSON_2));
        assertEquals(received.method(), "POST");
        assertEquals(received.body(), "{\"name\":\"scooby\"}");

        wrapper.put(request().withBody(ContentType.JSON, "{\"name\":\"shaggy\"}"));
        assertEquals(received.method(), "PUT");
        assertTrue(received.headers().getFirst("Content-Type").startsWith("application/json"));
        assertEquals(received.body(), "{\"name\":\"shaggy\"}");

        wrapper.patch(request().withBody("plain text"));
        assertEquals(received.method(), "PATCH");
        assertEquals(received.body(), "plain text");

        wrapper.delete(request());
        assertEquals(received.method(), "DELETE");
        wrapper.head(request()).statusCode(200);
        assertEquals(received.method(), "HEAD");
    }

    @Test
    public void sendsEachAuthType() {
        RestAssuredWrapper wrapper = wrapper("all");

        wrapper.get(request().withAuthenticationToken("bearer-value"));
        assertEquals(received.headers().getFirst("Authorization"), "Bearer bearer-value");

        RestAssuredWrapperSettings.Builder reused = request().withApiToken("api-token-value");
        wrapper.get(reused);
        wrapper.get(reused);
        // Sending the same builder twice still gives a single api-token header, so reusing a
        // builder does not add the header again.
        assertEquals(received.headers().get("api-token"), List.of("api-token-value"));

        wrapper.get(request().withAuthenticationBasic(Map.of("username", "fred", "password", "mystery")));
        assertEquals(received.headers().getFirst("Authorization"),
                "Basic " + Base64.getEncoder().encodeToString("fred:mystery".getBytes()));
    }

    private String logOf(RestAssuredWrapper wrapper, RestAssuredWrapperSettings.Builder request) throws Exception {
        return WebSupport.captureLog(() -> wrapper.get(request));
    }

    @Test
    public void logsAtTheConfiguredLevelAtMostAndCensorsSecrets() throws Exception {
        RestAssuredWrapperSettings.Builder secrets = request().withApiToken("api-token-value")
                .addCookie("PLAY_SESSION", "session-value")
                .addCookie("cookieratelimit", "limit-value");

        String all = logOf(wrapper("all"), secrets);
        // Secrets are logged as *** plus their last three characters, which is why all three
        // values show as ***lue.
        assertTrue(all.contains("api-token=***lue"));
        assertTrue(all.contains("Cookie=PLAY_SESSION=***lue;cookieratelimit=***lue"));
        assertTrue(all.contains("Status Code:\t200"));
        // Compared in lower case so the check holds whatever case the Set-Cookie header is logged
        // in.
        assertTrue(all.toLowerCase().contains("set-cookie=play_session=***lue"));
        assertFalse(all.contains("api-token-value") || all.contains("session-value") || all.contains("limit-value"));

        // Logs a plain RestAssured request through the filter directly, to check that the separate
        // Cookies line is censored too.
        String cookieList = WebSupport.captureLog(() -> given().filter(new RestAssuredLogFilter(LogLevel.ALL))
                .cookie("PLAY_SESSION", "session-abcd").get(endpoint));
        assertTrue(cookieList.contains("Cookies:\tPLAY_SESSION=***bcd"));
        assertFalse(cookieList.contains("session-abcd"));

        String requestOnly = logOf(wrapper("all"), request().withLogLevel(LogLevel.REQUEST_ONLY));
        assertTrue(requestOnly.contains("Request method:\tGET"));
        assertTrue(requestOnly.contains("Response status code: [200]. Further logging of the Response was deactivated."));

        // The config level none overrides the request's ALL and leaves only the status line.
        String none = logOf(wrapper("none"), request().withLogLevel(LogLevel.ALL));
        assertFalse(none.contains("Request method:"));
        assertTrue(none.contains("Response status code: [200]"));
    }
}
