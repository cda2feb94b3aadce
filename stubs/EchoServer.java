// A stand-in for the REST back end that RestClient talks to, which is outside this project. It
// answers from what it received and nothing else. Started with Java's source launcher:
//   java -cp "target/dependency/*" stubs/EchoServer.java PORT
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class EchoServer {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", EchoServer::answer);
        server.start();
        System.out.println("EchoServer listening on http://127.0.0.1:" + args[0] + "/");
    }

    /**
     * /status/NNN answers status NNN; a JSON body comes back as it is, with X-RowCount for an
     * array; any other request is described in one JSON object of strings.
     */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        if (path.matches("/status/\\d{3}")) {
            status = Integer.parseInt(path.substring("/status/".length()));
            answer = "status " + status;
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        } else if (contentType != null && contentType.startsWith("application/json")) {
            JsonNode json = mapper.readTree(body);
            if (json.isArray()) {
                exchange.getResponseHeaders().set("X-RowCount", String.valueOf(json.size()));
            }
            answer = body;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            Map<String, String> echo = new LinkedHashMap<>();
            echo.put("method", exchange.getRequestMethod());
            echo.put("path", path);
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            echo.put("contentType", contentType);
            echo.put("body", body);
            answer = mapper.writeValueAsString(echo);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
