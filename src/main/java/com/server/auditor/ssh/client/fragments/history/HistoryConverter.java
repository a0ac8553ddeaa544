/*
 * Converts between stored history rows and connection objects. Reading rebuilds each row's local
 * or remote settings from its type name. Writing prefers SSH settings over Telnet and derives the
 * type from whichever it found.
 */
package com.server.auditor.ssh.client.fragments.history;

import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.List;

public class HistoryConverter {
    /** History rows as connections, newest first. */
    public static List<UsedHost> toUsedHosts(List<HistoryDBModel> rows) {
        List<UsedHost> usedHosts = new ArrayList<>();
        for (HistoryDBModel row : rows) {
            UsedHost usedHost = new UsedHost(row.hostId, row.address, row.title);
            // A null type maps to none and gets no settings; a name that is not a ConnectionType
            // constant makes valueOf throw.
            ConnectionType type = row.type == null ? ConnectionType.none : ConnectionType.valueOf(row.type);
            if (type == ConnectionType.local) {
                usedHost.setConfig(type, new LocalProperties(row.localPath));
            } else if (type == ConnectionType.ssh || type == ConnectionType.telnet) {
                ConnectionRemoteProperties p = type == ConnectionType.ssh
                        ? new SshProperties() : new TelnetProperties();
                p.setPort(row.port);
                // Only the user name is restored into the identity; its other fields are left null
                // or false.
                p.setIdentity(row.username == null ? null : new Identity(row.username, null, null, false));
                usedHost.setConfig(type, p);
            }
            // Inserting at index 0 reverses the input order: rows A, B, C come out as C, B, A.
            usedHosts.add(0, usedHost);
        }
        return usedHosts;
    }

    /** A started connection as a history row; SSH settings go first, as the session uses them. */
    public static HistoryDBModel toHistoryRow(Connection connection) {
        ConnectionRemoteProperties p = connection.getSshProperties() != null
                ? connection.getSshProperties() : connection.getTelnetProperties();
        // With neither SSH nor Telnet settings the connection's own type is kept, for example
        // local, and the port and user are then null.
        ConnectionType type = p == null ? connection.getType()
                : p instanceof SshProperties ? ConnectionType.ssh : ConnectionType.telnet;
        LocalProperties local = connection.getLocalProperties();
        return new HistoryDBModel(connection.getHostId(), connection.getHost(), connection.getAlias(),
                type.name(), p == null ? null : p.getPort(), p == null ? null : p.getUser(),
                local == null ? null : local.getLocalPath());
    }
}
