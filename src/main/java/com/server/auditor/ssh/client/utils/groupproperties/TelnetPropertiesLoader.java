/*
 * Follows the same scheme as the SSH loader, using the Telnet table and each group's Telnet config
 * id. An empty TelnetProperties receives every group's row in groupChain order, null config ids
 * included, so the chain's order together with mergeFrom decides which value wins.
 */
package com.server.auditor.ssh.client.utils.groupproperties;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class TelnetPropertiesLoader {
    /** The group's Telnet settings; each value not set is taken from the nearest parent that has it. */
    public static TelnetProperties load(long groupId) {
        DataStore store = DatabaseProvider.getInstance().getStore();
        TelnetProperties merged = new TelnetProperties();
        for (GroupDBModel group : store.groupChain(groupId)) {
            merged.mergeFrom(store.loadProperties(SAOpenHelper.TELNET_CONFIGS, group.getTelnetConfigId()));
        }
        return merged;
    }
}
