/*
 * Checks that each SuggestionsLoader load builds its own result. After a history row is added, a
 * second loadInBackground reports one more recent connection, while the result of the first call
 * keeps its old size. A result already delivered is therefore not changed by later loads.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import static org.junit.Assert.assertEquals;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.fragments.history.HistoryConverter;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsLoaderTest {

    @Test
    public void aNewLoadLeavesTheDeliveredResultAlone() {
        SuggestionsLoader loader = new SuggestionsLoader(RuntimeEnvironment.getApplication());
        SuggestionsLoader.SuggestionsResult shown = loader.loadInBackground();
        int before = shown.getRecentConnections().size();
        ActiveConnection connection = new ActiveConnection("lan.example");
        connection.setConfig(ConnectionType.ssh, new SshProperties());
        // The history row is added between the two loads.
        DatabaseProvider.getInstance().getUsedHostDbAdapter().add(HistoryConverter.toHistoryRow(connection));

        assertEquals(before + 1, loader.loadInBackground().getRecentConnections().size());
        // The first result must still have the size it had when it was returned.
        assertEquals(before, shown.getRecentConnections().size());
    }
}
