package com.server.auditor.ssh.client.connection.events;

import com.server.auditor.ssh.client.models.connections.Connection;

/** Bus event: a session is requested for this connection. */
public class SessionEvent {
    public final Connection connection;

    public SessionEvent(Connection connection) {
        this.connection = connection;
    }
}
