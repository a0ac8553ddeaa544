/*
 * Each call returns a fresh Host running /system/bin/sh, so one caller's changes never reach
 * another's.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

/** The local terminal: a shell on this device. */
public final class LocalConnectionFactory {

    private LocalConnectionFactory() {
    }

    public static Connection createLocalConnection() {
        return new Host("local", "Local Terminal", new LocalProperties("/system/bin/sh"));
    }
}
