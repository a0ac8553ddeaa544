/*
 * A history entry that may point at a saved host. getHostId returns the stored hostId rather than
 * deriving it from id, so isHostHistory is true exactly when a host id was given, whatever id
 * holds.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;

/** A connection history entry, maybe of a saved host. */
public class UsedHost extends Connection {
    private final Long hostId;

    public UsedHost(Long hostId, String host, String alias) {
        this.hostId = hostId;
        this.host = host;
        this.alias = alias;
    }

    @Override
    public Long getHostId() {
        return hostId;
    }

    public boolean isHostHistory() {
        return hostId != null;
    }
}
