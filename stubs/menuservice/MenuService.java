/*
 * Stand-in for the menu service that WaiterBackgroundService polls, which can't be had here: HTTPS on
 * 127.0.0.1:443 (the tests' JVM settings point menu-service.example there and trust its key store),
 * serving only what the app calls, POST /api/menu_crud.php with action=get_waiter_calls_for_branch.
 * Whoever runs it (a test, the start) adds and removes the waiter calls of each branch.
 */
package menuservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuService implements AutoCloseable {

    /** One request as it came: its form fields and its Cookie header. */
    public record Received(Map<String, String> form, String cookie) {}

    /** Open calls by menu id: call id to table number, in the order they came. */
    private final Map<Integer, Map<String, String>> calls = new HashMap<>();
    private final List<Received> received = new ArrayList<>();
    private final HttpsServer server;

    /** Starts serving, with the key store that the JVM's trust store setting names (one file for both). */
    public MenuService() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/menu_crud.php", this::handle);
        server.start();
    }

    public synchronized void addCall(int menuId, String callId, String tableNumber) {
        calls.computeIfAbsent(menuId, k -> new LinkedHashMap<>()).put(callId, tableNumber);
    }

    public synchronized void removeCall(int menuId, String callId) {
        calls.getOrDefault(menuId, new HashMap<>()).remove(callId);
    }

    /** The requests answered so far. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The answer to a request's form fields. */
    protected synchronized String answer(Map<String, String> form) {
        try {
            if ("get_waiter_calls_for_branch".equals(form.get("action"))) {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> c : calls.getOrDefault(Integer.parseInt(form.get("menu_id")), Map.of()).entrySet()) {
                    list.put(new JSONObject().put("id", c.getKey()).put("table_number", c.getValue()));
                }
                return new JSONObject().put("success", true).put("calls", list).toString();
            }
        } catch (NumberFormatException | JSONException e) { // no or no numeric menu_id
        }
        return "{\"success\":false}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] out = answer(form).getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            received.add(new Received(form, exchange.getRequestHeaders().getFirst("Cookie")));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
