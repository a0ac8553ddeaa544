package server.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's account and sync server, which can't be had: a small JDK HTTP server on
 * 127.0.0.1 (a free port) that keeps accounts in memory. An account is reached with the header
 * "Authorization: ApiKey &lt;key&gt;"; a wrong key gets 401.
 * POST /api/v1/sync/ takes {"table": [row, ...]} (rows with "_id", "remote_id", "status"), stores
 * the rows per account (status 3 removes one) and answers {"table": [{"_id", "remote_id"}]}.
 * The account endpoints (login with two-factor, registration, username check, password reset,
 * settings, subscription, team membership and team keys) take JSON with Base64 passwords and
 * refuse an app version (header "X-App-Version") below the minimal one with 490. GET
 * /range/{first five hex digits of a SHA-1} is the password breach range API over a small list.
 * It records every request it receives.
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
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        handle("/api/v1/sync/", this::sync);
        handle("/api/v1/login/", this::login);
        handle("/api/v1/password/reset/", this::resetPassword);
        handle("/api/v1/username/check/", this::checkUsername);
        handle("/api/v1/registration/", this::register);
        handle("/api/v1/settings/", this::putSettings);
        handle("/api/v1/subscription/", this::subscription);
        handle("/api/v1/team/", this::team);
        handle("/range/", this::breachRange);
        server.start();
    }

    private void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            handler.handle(exchange);
        });
    }

    /** Every request received, as "METHOD /path?query", in order of arrival. */
    public List<String> getRequests() {
        return requests;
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

    private static final String[] BREACHED = {"password", "123456", "qwerty", "letmein", "iloveyou",
            "password1", "Tr0ub4dor&3", "correct horse battery staple"};
    private final Map<String, String> twoFactorCodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> failedLogins = new ConcurrentHashMap<>();
    private final Map<String, String> teams = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> publicKeys = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> trialNotifications = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> settings = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> purchases = new ConcurrentHashMap<>();
    private volatile int minimalVersion;
    private final AtomicInteger teamKeyRequests = new AtomicInteger();

    /** Turns two-factor on for an account: its logins then ask for this code. */
    public void enableTwoFactor(String email, String code) {
        twoFactorCodes.put(email, code);
    }

    public void setMinimalVersion(int version) {
        minimalVersion = version;
    }

    /** Puts the account in a team, with one public key of its own. */
    public void addTeamMember(String team, String email, String keyLabel, String publicKey) {
        teams.put(email, team);
        JsonObject key = new JsonObject();
        key.addProperty("label", keyLabel);
        key.addProperty("public_key", publicKey);
        key.addProperty("owner", email);
        publicKeys.computeIfAbsent(email, e -> new JsonArray()).add(key);
    }

    public Account findAccount(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    public int getTeamKeyRequests() {
        return teamKeyRequests.get();
    }

    public String getResetToken(String email) {
        return resetTokens.get(email);
    }

    /** Null unless the email registered a trial; then whether the user is to be notified. */
    public Boolean getTrialNotification(String email) {
        return trialNotifications.get(email);
    }

    public JsonObject getSettings(String email) {
        return settings.get(email);
    }

    public JsonObject getPurchase(String email) {
        return purchases.get(email);
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String decode(String password) {
        return password == null ? null : new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Answers 490 to an app older than the minimal version. */
    private boolean refuseOldApp(HttpExchange exchange) throws IOException {
        String version = exchange.getRequestHeaders().getFirst("X-App-Version");
        if (minimalVersion == 0 || version != null && Integer.parseInt(version) >= minimalVersion) return false;
        JsonObject body = error("Update the app to version " + minimalVersion + " or later.");
        body.addProperty("minimal_version", minimalVersion);
        send(exchange, 490, body);
        return true;
    }

    private void login(HttpExchange exchange) throws IOException {
        if (refuseOldApp(exchange)) return;
        JsonObject body = readJson(exchange);
        String email = string(body, "username");
        Account account = findAccount(String.valueOf(email));
        JsonObject answer = new JsonObject();
        if (account == null) {
            send(exchange, 400, error("No account has this email."));
        } else if (failedLogins.getOrDefault(account.email, 0) >= 5) {
            answer.addProperty("auth_blocked", true);
            send(exchange, 403, answer);
        } else if (!account.password.equals(decode(string(body, "password")))) {
            failedLogins.merge(account.email, 1, Integer::sum);
            send(exchange, 400, answer);
        } else if (twoFactorCodes.containsKey(account.email) && string(body, "authy_token") == null) {
            answer.addProperty("authy_code_required", true);
            send(exchange, 487, answer);
        } else if (twoFactorCodes.containsKey(account.email)
                && !twoFactorCodes.get(account.email).equals(string(body, "authy_token"))) {
            answer.addProperty("authy_code", true);
            answer.addProperty("authy_error", "The two-factor code is not valid.");
            send(exchange, 487, answer);
        } else {
            failedLogins.remove(account.email);
            answer.addProperty("key", account.apiKey);
            send(exchange, 200, answer);
        }
    }

    private void resetPassword(HttpExchange exchange) throws IOException {
        String email = string(readJson(exchange), "email");
        if (!isEmail(email)) {
            send(exchange, 400, error("Enter a valid email address."));
            return;
        }
        Account account = findAccount(email);
        if (account != null) {
            resetTokens.put(account.email, UUID.randomUUID().toString());
        }
        send(exchange, 201, new JsonObject());
    }

    private void checkUsername(HttpExchange exchange) throws IOException {
        String email = string(readJson(exchange), "username");
        if (!isEmail(email)) {
            send(exchange, 400, error("Enter a valid email address."));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", findAccount(email) == null);
        send(exchange, 200, answer);
    }

    private void register(HttpExchange exchange) throws IOException {
        if (refuseOldApp(exchange)) return;
        JsonObject body = readJson(exchange);
        String email = string(body, "email");
        String password = decode(string(body, "password"));
        if (!isEmail(email)) {
            send(exchange, 400, error("Enter a valid email address."));
        } else if (findAccount(email) != null) {
            send(exchange, 400, error("This email is already used."));
        } else if (password == null || password.isEmpty() || !password.equals(decode(string(body, "password_confirm")))) {
            send(exchange, 400, error("The passwords do not match."));
        } else {
            createAccount(email, password);
            if (exchange.getRequestURI().getPath().endsWith("/trial/")) {
                trialNotifications.put(email, String.valueOf(exchange.getRequestURI().getQuery()).contains("notify_user=true"));
            }
            send(exchange, 201, new JsonObject());
        }
    }

    private void putSettings(HttpExchange exchange) throws IOException {
        Account account = authorize(exchange);
        if (account == null) {
            send(exchange, 401, error("Invalid API key."));
            return;
        }
        settings.put(account.email, readJson(exchange));
        send(exchange, 201, new JsonObject());
    }

    /** Play purchases can't be verified here, so the account stays unpaid. */
    private void subscription(HttpExchange exchange) throws IOException {
        Account account = authorize(exchange);
        if (account == null) {
            send(exchange, 401, error("Invalid API key."));
            return;
        }
        purchases.put(account.email, readJson(exchange));
        send(exchange, 400, error("The purchase could not be verified."));
    }

    private void team(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/keys/")) teamKeyRequests.incrementAndGet();
        Account account = authorize(exchange);
        if (account == null) {
            send(exchange, 401, error("Invalid API key."));
            return;
        }
        String team = teams.get(account.email);
        JsonObject answer = new JsonObject();
        if (exchange.getRequestURI().getPath().endsWith("/keys/")) {
            JsonArray keys = new JsonArray();
            for (Map.Entry<String, String> member : teams.entrySet()) {
                if (member.getValue().equals(team)) keys.addAll(publicKeys.get(member.getKey()));
            }
            answer.add("objects", keys);
        } else {
            answer.addProperty("is_team_member", team != null);
        }
        send(exchange, 200, answer);
    }

    private void breachRange(HttpExchange exchange) throws IOException {
        String prefix = exchange.getRequestURI().getPath().substring("/range/".length()).toUpperCase();
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < BREACHED.length; i++) {
            String hash = sha1(BREACHED[i]);
            // A prefix that is not five characters long gets an empty 200 here, where the public
            // range API answers 400.
            if (hash.startsWith(prefix) && prefix.length() == 5) {
                // Counts come from list order: the first of the eight entries gets 8000, the last
                // gets 1000.
                lines.append(hash.substring(5)).append(':').append(1000 * (BREACHED.length - i)).append("\r\n");
            }
        }
        byte[] bytes = lines.toString().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the JDK server there is no body, the case when nothing matches; the
        // public API always lists many suffixes for a prefix.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
