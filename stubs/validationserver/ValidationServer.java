package validationserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app-validation server, a licence server, on this machine. It answers POST
 * /Android/GetUser (form fields appid and imei) with a myResults JSON, and always refuses: a
 * well-formed request gets a user whose status is "Blocked", a request missing appid or imei gets
 * isException true and a message.
 * Run: java -cp target/classes:GSON_JAR validationserver.ValidationServer PORT (see README.md).
 */
public class ValidationServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Android/GetUser", ValidationServer::getUser);
        server.start();
        return server;
    }

    private static void getUser(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject reply = new JsonObject();
        if (form.getOrDefault("appid", "").isEmpty() || form.getOrDefault("imei", "").isEmpty()) {
            reply.addProperty("isException", true);
            reply.addProperty("result", "appid and imei are required");
        } else {
            JsonObject user = new JsonObject();
            user.addProperty("status", "Blocked");
            user.addProperty("allowedParts", "");
            reply.addProperty("isException", false);
            reply.addProperty("result", new Gson().toJson(user));
        }
        byte[] answer = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("Validation server stand-in on http://127.0.0.1:" + port + "/");
    }
}
