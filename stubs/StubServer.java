// Stand-in for the app's server, which can't be had here: it serves POST /login and /submit on
// this machine. Run it with `java stubs/StubServer.java [port]`; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    static final String[] FIELDS = {"company_name", "state", "name", "phone", "email", "image1", "image2"};
    static final Map<String, String[]> users = new HashMap<>();
    static final Set<String> tokens = new HashSet<>();
    public static final List<String> records = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static void start(int port) throws IOException {
        // users.csv: email,password,id,role,phone,updated_at,name under a header line
        List<String> lines = Files.readAllLines(Paths.get("stubs/users.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] user = line.split(",");
            users.put(user[0], user);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", StubServer::login);
        server.createContext("/submit", StubServer::submit);
        server.start();
    }

    static synchronized void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String[] user = users.get(form.get("email"));
        if (user == null || !user[1].equals(form.get("password"))) {
            answer(exchange, 401, error("Wrong email or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, 200, String.format("{\"success\":\"true\",\"token\":\"%s\",\"user\":{\"id\":\"%s\",\"role\":\"%s\","
                + "\"phone\":\"%s\",\"updated_at\":\"%s\",\"email\":\"%s\",\"name\":\"%s\"}}",
                token, user[2], user[3], user[4], user[5], user[0], user[6]));
    }

    static synchronized void submit(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (!tokens.contains(form.get("token"))) {
            answer(exchange, 401, error("Unknown token"));
            return;
        }
        StringBuilder record = new StringBuilder("record " + (records.size() + 1) + ":");
        for (String field : FIELDS) {
            String value = form.get(field);
            try {
                if (field.startsWith("image")) {
                    value = Base64.getDecoder().decode(value).length + " bytes";
                }
            } catch (RuntimeException e) {
                value = "";
            }
            if (value == null || value.isEmpty()) {
                answer(exchange, 400, error("Missing or bad " + field));
                return;
            }
            record.append(' ').append(field).append('=').append(value);
        }
        records.add(record.toString());
        System.out.println(record);
        answer(exchange, 200, "{\"success\":\"true\",\"id\":" + records.size() + "}");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        return form;
    }

    static String error(String message) {
        return "{\"error\":{\"message\":\"" + message + "\"}}";
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
