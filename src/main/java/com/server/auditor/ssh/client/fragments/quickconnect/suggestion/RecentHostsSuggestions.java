/*
 * Builds the recent section of the suggestions, which always ends with a local terminal entry in
 * the utilities group. With no history it lists up to the last three hosts. Otherwise it lists the
 * frequent hosts from the caller, then up to three history entries not among them, each replaced
 * by its stored Host when the database still has one. All the work happens in the constructor, and
 * getSuggestions returns the internal list.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.SuggestionFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.utils.LocalConnectionFactory;

import java.util.ArrayList;
import java.util.List;

class RecentHostsSuggestions {
    /**
     * Used only to compare against history entries, so local terminal history is not repeated
     * among recent connections. The appended utility entry is built fresh by
     * createLocalTerminalHost.
     */
    private static final Host localTerminalHost = new Host(LocalConnectionFactory.createLocalConnection().getHost(), "Local Terminal",
            new LocalProperties("/system/bin/sh"));
    private final List<Suggestion> suggestions = new ArrayList<>();

    RecentHostsSuggestions(List<Host> hosts, List<UsedHost> recentHosts, List<Host> frequentHosts) {
        // With no history, falls back to the last three hosts, highest index first.
        if (recentHosts.isEmpty()) {
            for (int i = hosts.size() - 1; i >= 0; i--) {
                // With five hosts, indexes 4, 3 and 2 are added and the loop breaks at 1 because 1
                // < 2. With two hosts both are added. With none, only the local terminal remains.
                if (i < hosts.size() - 3) {
                    break;
                }

                suggestions.add(SuggestionFactory.fromConnection(hosts.get(i), R.string.last_hosts_title));
            }

            addLocalTerminal();
        } else {
            rebuild(recentHosts, frequentHosts);
        }
    }

    private void rebuild(List<UsedHost> recentHosts, List<Host> frequentHosts) {
        suggestions.clear();
        // Order in the list is frequent hosts, then recent connections, then the local terminal,
        // each under its own group title.
        suggestions.addAll(SuggestionFactory.fromConnections(frequentHosts, R.string.frequently_using_hosts));
        List<Connection> connectionList = collectRecentConnections(recentHosts, frequentHosts);
        suggestions.addAll(SuggestionFactory.fromConnections(connectionList, R.string.recent_connections));
        addLocalTerminal();
    }

    private static Host createLocalTerminalHost() {
        return new Host(LocalConnectionFactory.createLocalConnection().getHost(), "Local Terminal", new LocalProperties("/system/bin/sh"));
    }

    private void addLocalTerminal() {
        suggestions.add(SuggestionFactory.fromConnection(createLocalTerminalHost(), R.string.utilities));
    }

    private List<Connection> collectRecentConnections(List<UsedHost> recentHosts, List<Host> frequentHosts) {
        List<Connection> connections = new ArrayList<>();
        for (UsedHost recent : recentHosts) {
            //skip freq hosts and duplicates
            if (!(containsHost(frequentHosts, recent)
                    || containsConnection(connections, recent)
                    || recent.equals(localTerminalHost))) {
                connections.add(resolveConnection(recent));
            }
            // Only added connections count toward the limit, and the check runs after every entry,
            // skipped ones included. History order is kept, so the earliest qualifying entries
            // win.
            if (connections.size() >= 3) {
                break;
            }
        }

        return connections;
    }

    private boolean containsHost(List<Host> freqHosts, UsedHost recent) {
        for (Host freq : freqHosts) {
            // Only entries that refer to a saved host can match a frequent host, and they match by
            // host id.
            if (recent.isHostHistory() && recent.getHostId().equals(freq.getHostId())) {
                return true;
            }
        }
        return false;
    }

    private Connection resolveConnection(UsedHost usedHost) {
        // Entries without a host id stay as history records. With an id, the stored Host replaces
        // the record, and if the database returns null the record is used instead.
        if (usedHost.getHostId() == null) {
            return usedHost;
        }

        // A synchronous database query per entry. It runs on the loader's background thread
        // because this class is built in loadInBackground.
        Host host = DatabaseProvider.getInstance().getHostDbAdapter().getApplicationModel(usedHost.getHostId());
        if (host == null) {
            return usedHost;
        }

        return host;
    }

    private boolean containsConnection(List<Connection> list, Connection target) {
        for (Connection connection : list) {
            if (connection.equals(target)) {
                return true;
            }
        }

        return false;
    }

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }
}
