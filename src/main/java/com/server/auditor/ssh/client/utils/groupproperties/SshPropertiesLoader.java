/*
 * Starts from an empty SshProperties and merges into it the SSH config row of each group, in
 * groupChain order. A group without a config still passes its null id to loadProperties, and which
 * value wins depends on that order and on mergeFrom.
 */
package com.server.auditor.ssh.client.utils.groupproperties;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class SshPropertiesLoader {
    /** The group's SSH settings; each value not set is taken from the nearest parent that has it. */
    public static SshProperties load(long groupId) {
        DataStore store = DatabaseProvider.getInstance().getStore();
        SshProperties merged = new SshProperties();
        for (GroupDBModel group : store.groupChain(groupId)) {
            merged.mergeFrom(store.loadProperties(SAOpenHelper.SSH_CONFIGS, group.getSshConfigId()));
        }
        return merged;
    }
}
