/*
 * Adds port and identity to the common settings for remote kinds; the user name is read from the
 * identity, and Connection.getUri uses both port and user.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;

public abstract class ConnectionRemoteProperties extends ConnectionProperties {
    private Integer port;
    private Identity identity;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getUser() {
        return identity != null ? identity.getUsername() : null;
    }

    @Override
    public void mergeFrom(ConnectionProperties parent) {
        super.mergeFrom(parent);
        // A local parent adds only the common fields; port and identity come from any remote
        // parent, so an SSH object can take them from Telnet settings and the reverse.
        if (parent instanceof ConnectionRemoteProperties) {
            ConnectionRemoteProperties p = (ConnectionRemoteProperties) parent;
            if (port == null) port = p.port;
            if (identity == null) identity = p.identity;
        }
    }
}
