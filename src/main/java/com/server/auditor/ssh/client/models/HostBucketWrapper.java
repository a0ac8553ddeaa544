package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

/** An S3 bucket shown as a host in the SFTP panes. */
public class HostBucketWrapper extends Connection {
    @Override
    public ConnectionType getType() {
        return ConnectionType.none;
    }
}
