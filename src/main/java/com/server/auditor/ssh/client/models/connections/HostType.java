/*
 * Local when a connection has local settings, otherwise remote.
 */
package com.server.auditor.ssh.client.models.connections;

public enum HostType {
    remote, local
}
