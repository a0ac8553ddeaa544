/*
 * Runs the host sync path against an in-process account server. A host created while signed out
 * stays local and counted as unsynced. After the api key is stored, a full sync uploads it and
 * stores a remote id. Deleting only marks the row deleted until the next sync sends the deletion,
 * after which the row is removed on both sides. Sync runs in the background, so the test polls the
 * store's unsynced count.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.hosts.HostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.account.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceHelperTest {
    @Test
    public void changedRowsReachTheAccountAndAreMarkedSynced() throws Exception {
        AccountServer server = new AccountServer();
        server.start();
        try {
            SAFactory factory = SAFactory.getInstance();
            HostManager manager = factory.createHostManager(factory.getSyncServiceHelper());
            DataStore store = DatabaseProvider.getInstance().getStore();
            String apiKey = server.createAccount("user@example.com", "secret");
            // server_url points the app at the test server; apply updates the in-memory
            // preferences at once, so the next calls see it.
            AppSettings.getInstance().getPreferences().edit()
                    .putString("server_url", server.getUrl()).apply();

            // Not logged in: nothing is sent.
            long id = manager.createHost(new Host("a", "a", new SshProperties(), null, null, null, null),
                    null, null);
            // A fixed wait gives any background send time to happen before checking that nothing
            // arrived.
            Thread.sleep(200);
            assertTrue(server.getAccount(apiKey).rows.isEmpty());
            // One created host leaves two unsynced rows, so the counts here are rows, not hosts.
            assertEquals(2, store.countUnsynced());

            AppSettings.getInstance().getPreferences().edit().putString("api_key", apiKey).apply();
            factory.getSyncServiceHelper().startFullSync();
            // Polls up to 100 × 50 ms, about 5 s, until every row is synced.
            for (int i = 0; i < 100 && store.countUnsynced() > 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, store.countUnsynced());
            ContentValues row = store.row(SAOpenHelper.HOSTS, id);
            // The remote id given by the server is stored on the local row and used to find the
            // host among the account's rows.
            assertNotNull(row.getAsLong("remote_id"));
            assertEquals("a", server.getAccount(apiKey).rows.get(SAOpenHelper.HOSTS)
                    .get(row.getAsLong("remote_id")).get("address").getAsString());

            // A deletion reaches the server too, and the row then goes.
            factory.getHostDBAdapter().deleteItem(factory.getHostDBAdapter().getItemByLocalId(id));
            // Deleting keeps the row with status deleted until a sync sends it.
            assertEquals(DBModel.STATUS_DELETED, (int) store.rows(SAOpenHelper.HOSTS, null).get(0).getAsInteger("status"));
            factory.getSyncServiceHelper().startFullSync();
            for (int i = 0; i < 100 && store.countUnsynced() > 0; i++) {
                Thread.sleep(50);
            }
            // After that sync the row is gone locally, and the account's hosts table is empty.
            assertTrue(store.rows(SAOpenHelper.HOSTS, null).isEmpty());
            assertTrue(server.getAccount(apiKey).rows.get(SAOpenHelper.HOSTS).isEmpty());
        } finally {
            server.stop();
        }
    }
}
