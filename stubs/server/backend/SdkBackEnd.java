/*
 * Stand-in for the SDK's back end (a game's server), written for this project from the adapter's
 * calls; JDK only. Serves on 127.0.0.1: login verification, check_pay, create_order and the role
 * report, matched by the ending of the path. Start by hand: java stubs/server/backend/SdkBackEnd.java [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SdkBackEnd {
    private final HttpServer server;
    private final Map<String, String> uids = new ConcurrentHashMap<>();
    /** Each recorded order's form, by order ID. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** The last form that each endpoint (login, check_pay, create_order, role) was sent. */
    public final Map<String, Map<String, String>> lastForms = new ConcurrentHashMap<>();
    private volatile boolean payOpen = true;

    private SdkBackEnd(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SdkBackEnd start(int port) throws IOException {
        return new SdkBackEnd(port);
    }

    public static void main(String[] args) throws IOException {
        SdkBackEnd backEnd = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SDK back end on " + backEnd.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setPayOpen(boolean open) {
        payOpen = open;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        if (path.endsWith("login.php")) {
            lastForms.put("login", form);
            answer = login(form);
        } else if (path.endsWith("check_pay.php")) {
            lastForms.put("check_pay", form);
            answer = payOpen ? "{\"code\":\"0\"}" : failure("pay closed");
        } else if (path.endsWith("create_order.php")) {
            lastForms.put("create_order", form);
            answer = createOrder(form);
        } else if (path.endsWith("role.php")) {
            lastForms.put("role", form);
            answer = "{\"code\":\"0\"}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Gives each channel user one uid for good; refuses a login without a token. */
    private String login(Map<String, String> form) {
        String data = form.getOrDefault("data", "");
        String username = jsonString(data, "username");
        if (jsonString(data, "token").isEmpty() || username.isEmpty()) {
            return failure("token and username required");
        }
        String uid = uids.computeIfAbsent(username, name -> Integer.toString(10001 + uids.size()));
        return "{\"code\":\"0\",\"data\":{\"uid\":\"" + uid + "\",\"username\":\"" + escape(username) + "\"}}";
    }

    /** Records the order and signs it: MD5 over its fields in key order. */
    private String createOrder(Map<String, String> form) {
        String orderId = form.getOrDefault("orderId", "");
        if (orderId.isEmpty() || "null".equals(orderId)) {
            return failure("orderId required");
        }
        orders.put(orderId, form);
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(form).entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        return "{\"code\":\"0\",\"data\":{\"orderId\":\"" + escape(orderId) + "\",\"sign\":\"" + md5(signed.toString()) + "\"}}";
    }

    private static String failure(String message) {
        return "{\"code\":\"1\",\"msg\":\"" + message + "\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A string member of a flat JSON object, "" when absent. */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
