/*
 * A Connection made from a host string alone; getHostId returns whatever setHostId last stored,
 * null until then.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;

/** A connection typed in or open in a terminal, maybe of a saved host. */
public class ActiveConnection extends Connection {
    private Long hostId;

    public ActiveConnection(String host) {
        this.host = host;
    }

    @Override
    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }
}
