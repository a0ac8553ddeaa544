package server.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's account and sync server, which can't be had: a small JDK HTTP server on
 * 127.0.0.1 (a free port) that keeps accounts in memory. An account is reached with the header
 * "Authorization: ApiKey &lt;key&gt;"; a wrong key gets 401.
 * POST /api/v1/sync/ takes {"table": [row, ...]} (rows with "_id", "remote_id", "status"), stores
 * the rows per account (status 3 removes one) and answers {"table": [{"_id", "remote_id"}]}.
 */
public class AccountServer {
    public static class Account {
        public final String email;
        public final String password;
        public final String apiKey;
        /** Table name to remote id to the row last sent. */
        public final Map<String, Map<Long, JsonObject>> rows = new HashMap<>();
        private long nextId = 1;

        Account(String email, String password, String apiKey) {
            this.email = email;
            this.password = password;
            this.apiKey = apiKey;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/v1/sync/", this::sync);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes an account and returns its API key. */
    public String createAccount(String email, String password) {
        String apiKey = UUID.randomUUID().toString().replace("-", "");
        accounts.put(apiKey, new Account(email, password, apiKey));
        return apiKey;
    }

    public Account getAccount(String apiKey) {
        return accounts.get(apiKey);
    }

    /** The account the request's API key names, or null. */
    protected Account authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("ApiKey ") ? accounts.get(header.substring(7)) : null;
    }

    protected JsonObject readJson(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static JsonObject error(String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("detail", detail);
        return error;
    }

    private void sync(HttpExchange exchange) throws IOException {
        Account account = authorize(exchange);
        if (account == null) {
            send(exchange, 401, error("Invalid API key."));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("Method not allowed."));
            return;
        }
        JsonObject body = readJson(exchange);
        JsonObject answer = new JsonObject();
        synchronized (account) {
            for (String table : body.keySet()) {
                Map<Long, JsonObject> stored = account.rows.computeIfAbsent(table, t -> new HashMap<>());
                JsonArray ids = new JsonArray();
                for (JsonElement e : body.getAsJsonArray(table)) {
                    JsonObject row = e.getAsJsonObject();
                    JsonElement remote = row.get("remote_id");
                    Long remoteId = remote == null || remote.isJsonNull() ? null : remote.getAsLong();
                    if (remoteId == null || !stored.containsKey(remoteId)) {
                        remoteId = account.nextId++;
                    }
                    if ("3".equals(row.get("status").getAsString())) {
                        stored.remove(remoteId);
                    } else {
                        stored.put(remoteId, row);
                    }
                    JsonObject id = new JsonObject();
                    id.add("_id", row.get("_id"));
                    id.addProperty("remote_id", remoteId);
                    ids.add(id);
                }
                answer.add(table, ids);
            }
        }
        send(exchange, 200, answer);
    }
}
