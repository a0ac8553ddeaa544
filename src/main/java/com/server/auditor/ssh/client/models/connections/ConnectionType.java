/*
 * Connection kinds: both_ssh_telnet means both SSH and Telnet settings are set, and none means
 * neither remote nor local settings exist. fromScheme matches exactly, so "SSH" gives none.
 */
package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    ssh, telnet, both_ssh_telnet, local, none;

    /** "ssh" and "mosh" (SSH with mosh on) give ssh, "telnet" gives telnet, anything else none. */
    public static ConnectionType fromScheme(String scheme) {
        if ("ssh".equals(scheme) || "mosh".equals(scheme)) {
            return ssh;
        }
        return "telnet".equals(scheme) ? telnet : none;
    }
}
