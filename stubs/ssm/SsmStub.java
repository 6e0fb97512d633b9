/*
 * Stand-in for the AWS SSM parameter store, for the tests only: an HTTP server on a loopback port that
 * speaks the SSM JSON protocol (X-Amz-Target AmazonSSM.GetParameter, PutParameter and DeleteParameter)
 * and keeps the parameters in memory. The real AWS SDK client reaches it through AWS_ENDPOINT_URL_SSM.
 */
package ssm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SsmStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private record Parameter(String type, String value, long version) {
    }

    private final Map<String, Parameter> parameters = new ConcurrentHashMap<>();
    private final HttpServer server;

    private SsmStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SsmStub start(int port) throws IOException {
        return new SsmStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        String name = request.path("Name").asText();
        // The name is looked up verbatim, so a selector such as name:2 gives ParameterNotFound
        // here, whereas SSM resolves version and label selectors.
        Parameter parameter = parameters.get(name);
        ObjectNode response = MAPPER.createObjectNode();
        switch (String.valueOf(target)) {
            case "AmazonSSM.GetParameter" -> {
                if (parameter == null) {
                    error(exchange, "ParameterNotFound", name);
                    return;
                }
                // Without WithDecryption, a SecureString comes back as Base64 of its plaintext;
                // SSM itself returns the KMS-encrypted ciphertext.
                boolean secureHidden = parameter.type().equals("SecureString") && !request.path("WithDecryption").asBoolean();
                String value = secureHidden
                        ? Base64.getEncoder().encodeToString(parameter.value().getBytes(StandardCharsets.UTF_8))
                        : parameter.value();
                response.putObject("Parameter").put("Name", name).put("Type", parameter.type())
                        .put("Value", value).put("Version", parameter.version());
            }
            case "AmazonSSM.PutParameter" -> {
                if (parameter != null && !request.path("Overwrite").asBoolean()) {
                    error(exchange, "ParameterAlreadyExists", name);
                    return;
                }
                long version = parameter == null ? 1 : parameter.version() + 1;
                parameters.put(name, new Parameter(request.path("Type").asText("String"), request.path("Value").asText(), version));
                response.put("Version", version).put("Tier", "Standard");
            }
            case "AmazonSSM.DeleteParameter" -> {
                if (parameters.remove(name) == null) {
                    error(exchange, "ParameterNotFound", name);
                    return;
                }
            }
            default -> {
                error(exchange, "UnknownOperationException", String.valueOf(target));
                return;
            }
        }
        send(exchange, 200, response);
    }

    private void error(HttpExchange exchange, String type, String message) throws IOException {
        send(exchange, 400, MAPPER.createObjectNode().put("__type", type).put("message", message));
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
