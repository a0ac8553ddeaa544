/*
 * Reads host rows and turns them into full Host objects by asking the DataStore to load each one
 * with its related rows; the host models supply only their local ids.
 */
package com.server.auditor.ssh.client.database.adapters;

import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class HostDBAdapter extends DbAdapter<HostDBModel> {
    public HostDBAdapter() {
        super(SAOpenHelper.HOSTS, HostDBModel::new);
    }

    /** All saved hosts, with their settings, group and chain. */
    public List<Host> getItemsForBaseAdapter() {
        List<Host> hosts = new ArrayList<>();
        for (HostDBModel model : getItemListWhichNotDeleted()) {
            // One loadHost call per host row, in the order the rows come back.
            hosts.add(store().loadHost(model.getIdInDatabase(), true));
        }
        return hosts;
    }

    /** The saved host, or null when it is gone. */
    public Host getApplicationModel(Long id) {
        // A null id returns null without touching the store.
        return id == null ? null : store().loadHost(id, true);
    }
}
