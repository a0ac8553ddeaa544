/*
 * Uploads every locally changed row to the account server in one JSON POST and records the server
 * ids that come back. startFullSync and updateSubscription check for an API key on the caller's
 * thread, then do their network work on a new thread, so neither blocks the UI and failures only
 * reach the log. sync gathers pending rows per table, posts them, and matches the answer back to
 * the rows it sent, all while holding LOCK.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.synchronization.api.AccountApi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the rows changed here to the account's sync server and marks them synced with the ids
 * the server gives them.
 */
public class SyncServiceHelper {
    /**
     * Static, so syncs started from any instance run one at a time; two overlapping runs could
     * read the same pending rows and send them twice.
     */
    private static final Object LOCK = new Object();

    /** Starts a sync on a background thread; does nothing when no account is logged in. */
    public void startFullSync() {
        AppSettings settings = AppSettings.getInstance();
        String apiKey = settings.getApiKey();
        String url = settings.getServerUrl();
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(url)) {
            return;
        }
        DataStore store = DatabaseProvider.getInstance().getStore();
        new Thread(() -> {
            try {
                // Trailing slashes are stripped first, so a server setting ending in one or more
                // slashes still yields exactly one slash before api/v1/sync/.
                sync(store, url.replaceAll("/+$", "") + "/api/v1/sync/", apiKey);
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too, so an answer that is not an object, or an entry
                // lacking remote_id, is logged instead of ending the thread with an uncaught
                // error.
                Log.w("SyncServiceHelper", "Sync failed", e);
            }
        }).start();
    }

    /** Sends a Play purchase to the account server, which checks it; nothing is sent when logged out. */
    public void updateSubscription(Activity activity, String purchaseToken, String sku) {
        String apiKey = AppSettings.getInstance().getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("purchase_token", purchaseToken);
        body.addProperty("sku", sku);
        new Thread(() -> {
            try {
                // Only the HTTP status, the pair's first value, is logged; the answer's body is
                // dropped.
                Log.i("SyncServiceHelper", "Subscription update answered "
                        + AccountApi.call("POST", "/api/v1/subscription/", body.toString(), apiKey).getFirst());
            } catch (IOException e) {
                Log.w("SyncServiceHelper", "Subscription update failed", e);
            }
        }).start();
    }

    private static void sync(DataStore store, String url, String apiKey) throws IOException {
        synchronized (LOCK) {
            JsonObject body = new JsonObject();
            Map<String, Map<String, ContentValues>> sent = new HashMap<>();
            for (String[] table : SAOpenHelper.TABLES) {
                // A non-zero status marks a row not yet synced; tables with no such rows are left
                // out of the body entirely.
                List<ContentValues> rows = store.rows(table[0], "status != 0");
                if (rows.isEmpty()) {
                    continue;
                }
                JsonArray array = new JsonArray();
                Map<String, ContentValues> byId = new HashMap<>();
                for (ContentValues row : rows) {
                    JsonObject o = new JsonObject();
                    for (String key : row.keySet()) {
                        // Every column goes out as a string, and a null column as JSON null,
                        // whatever its type in the database.
                        o.addProperty(key, row.getAsString(key));
                    }
                    array.add(o);
                    // Rows are keyed by their local _id as text so the answer's entries can be
                    // matched back to them.
                    byId.put(row.getAsString("_id"), row);
                }
                body.add(table[0], array);
                sent.put(table[0], byId);
            }
            // With nothing pending, no request is made at all.
            if (sent.isEmpty()) {
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "ApiKey " + apiKey);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, including other 2xx codes, fails the whole sync, and no row is
            // marked.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sync answered " + connection.getResponseCode());
            }
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The answer is read as an object of table names, each an array of objects with _id
            // and remote_id. Example: hosts rows 3 and 5 are sent and the answer lists only _id 3
            // with remote_id 42; row 3 is marked with 42, while row 5 keeps its status and goes
            // out again next sync.
            for (Map.Entry<String, Map<String, ContentValues>> table : sent.entrySet()) {
                JsonArray ids = answer.getAsJsonArray(table.getKey());
                // A table missing from the answer leaves all its rows pending; an _id that was not
                // sent is skipped below.
                for (JsonElement e : ids == null ? new JsonArray() : ids) {
                    JsonObject id = e.getAsJsonObject();
                    ContentValues row = table.getValue().get(id.get("_id").getAsString());
                    if (row != null) {
                        store.markSynced(table.getKey(), row, id.get("remote_id").getAsLong());
                    }
                }
            }
        }
    }
}
