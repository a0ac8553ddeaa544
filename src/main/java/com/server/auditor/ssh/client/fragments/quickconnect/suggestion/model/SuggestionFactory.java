/*
 * Static helpers that build Suggestion rows: saved connections become rows titled by alias or
 * host, NSD services become BonjourServiceItem rows, and actions become rows with only a title,
 * icon and tag. textOf renders a connection as a row's text and is reused by BonjourServiceItem.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model;

import android.net.nsd.NsdServiceInfo;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.BonjourServiceItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.HostLabelFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Builds suggestion rows from connections, LAN services and actions. */
public final class SuggestionFactory {

    private SuggestionFactory() {
    }

    public static Collection<Suggestion> fromConnections(List<? extends Connection> connections, int groupTitle) {
        List<Suggestion> suggestions = new ArrayList<>();
        // Keeps the input order, one row per connection; an empty list gives an empty collection.
        for (Connection connection : connections) {
            suggestions.add(fromConnection(connection, groupTitle));
        }
        return suggestions;
    }

    public static Suggestion fromConnection(Connection connection, int groupTitle) {
        // A null or empty alias falls back to the host.
        String title = connection.getAlias() != null && !connection.getAlias().isEmpty() ? connection.getAlias() : connection.getHost();
        return new Suggestion(title, textOf(connection), connection, groupTitle, 0, null);
    }

    public static Suggestion createAction(String title, int icon, int groupTitle, String tag) {
        // No text and no connection: the model never drops it as a duplicate, and the filter can
        // match it only by title.
        return new Suggestion(title, null, null, groupTitle, icon, tag);
    }

    public static Suggestion fromServiceInfo(NsdServiceInfo serviceInfo, int groupTitle) {
        return new BonjourServiceItem(serviceInfo, groupTitle);
    }

    /** The connection as quick connect parses it: "[ssh |mosh |telnet ][user@]host[:port]". */
    public static CharSequence textOf(Connection connection) {
        ConnectionType type = connection.getType();
        // A telnet connection without telnet properties falls through to the SSH branch below.
        if (type == ConnectionType.telnet && connection.getTelnetProperties() != null) {
            return "telnet " + HostLabelFormatter.format(connection.getHost(), connection.getTelnetProperties().getUser(),
                    connection.getTelnetProperties().getPort());
        }
        SshProperties ssh = connection.getSshProperties();
        if (type == ConnectionType.local || ssh == null) {
            return connection.getHost();
        }
        // Boolean.TRUE.equals treats a null mosh flag as off; types other than ssh and local get
        // no scheme prefix, only host, user and port.
        String scheme = type != ConnectionType.ssh ? "" : Boolean.TRUE.equals(ssh.getUseMosh()) ? "mosh " : "ssh ";
        return scheme + HostLabelFormatter.format(connection.getHost(), ssh.getUser(), ssh.getPort());
    }
}
