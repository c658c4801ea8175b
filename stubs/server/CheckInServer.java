// Stand-in for the venue's check-in server, which can't be had here: a small working server on the JDK's
// HttpServer. Users, venues and guests come from stubs/server/data.json; sessions and who is checked in where
// are kept in memory. The app's start and its tests run it on a loopback port and point Constants.URL at it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckInServer {
    private static final String COOKIE_NAME = "SESSION";

    private final HttpServer http;
    private final JSONObject data;
    /** session id -> user */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** guest code -> id of the location the guest is checked in at */
    private final Map<String, String> checkedIn = new ConcurrentHashMap<>();

    private CheckInServer(JSONObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static CheckInServer start() throws IOException, JSONException {
        return new CheckInServer(new JSONObject(Files.readString(Path.of("stubs/server/data.json"))));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (route.equals("POST /accounts/login")) {
                login(exchange, new JSONObject(body));
            } else if (sessions.get(sessionId(exchange)) == null) {
                reply(exchange, 401, message("Not logged in"));
            } else if (route.equals("GET /userinfo")) {
                reply(exchange, 200, publicUser(sessions.get(sessionId(exchange))));
            } else if (route.equals("GET /locations")) {
                reply(exchange, 200, data.getJSONArray("locations").toString());
            } else if (route.startsWith("GET /guests/code/")) {
                JSONObject guest = find("guests", "code", route.substring("GET /guests/code/".length()));
                reply(exchange, guest == null ? 400 : 200, guest == null ? message("Unknown guest") : guest.toString());
            } else if (route.equals("POST /checkin") || route.equals("POST /checkout")) {
                check(exchange, route.equals("POST /checkin"), new JSONObject(body));
            } else {
                reply(exchange, 404, message("Not found"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, message("Malformed request: " + e.getMessage()));
        }
    }

    private void login(HttpExchange exchange, JSONObject credentials) throws IOException, JSONException {
        JSONObject user = find("users", "username", credentials.optString("username"));
        if (user == null || !user.getString("password").equals(credentials.optString("password"))) {
            reply(exchange, 401, message("Wrong username or password"));
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + sessionId + "; Path=/; HttpOnly");
        reply(exchange, 200, publicUser(user));
    }

    private void check(HttpExchange exchange, boolean in, JSONObject request) throws IOException, JSONException {
        String guestCode = request.getString("guestCode");
        String locationId = request.getString("locationId");
        String refusal = null;
        if (find("guests", "code", guestCode) == null) {
            refusal = "Unknown guest";
        } else if (find("locations", "id", locationId) == null) {
            refusal = "Unknown location";
        } else if (in && checkedIn.putIfAbsent(guestCode, locationId) != null) {
            refusal = "Guest is checked in already";
        } else if (!in && !checkedIn.remove(guestCode, locationId)) {
            refusal = "Guest is not checked in at this location";
        }
        reply(exchange, refusal == null ? 200 : 400, refusal == null ? request.toString() : message(refusal));
    }

    private String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) {
                return pair[1];
            }
        }
        return "";
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static String publicUser(JSONObject user) throws JSONException {
        return new JSONObject(user, new String[]{"username", "name"}).toString();
    }

    private static String message(String text) {
        return new JSONObject(Map.of("message", text)).toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
