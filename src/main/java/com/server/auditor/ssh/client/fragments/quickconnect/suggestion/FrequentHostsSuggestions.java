/*
 * Builds two lists from the saved hosts and the connection history: up to three most-used hosts,
 * and a suggestion list that holds every host followed by each history entry no suggestion already
 * matches. The constructor computes both once, and the getters hand back these same internal
 * lists. selectFrequentHosts sorts a copy, so the caller's host order is left unchanged.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.sorting.HostDateComparator;
import com.server.auditor.ssh.client.adapters.common.sorting.HostTitleComparator;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.SuggestionFactory;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FrequentHostsSuggestions {
    private final List<Suggestion> suggestions = new ArrayList<>();
    private final List<Host> frequentHosts;

    FrequentHostsSuggestions(List<Host> hosts, List<UsedHost> recentHosts) {
        frequentHosts = selectFrequentHosts(hosts);
        // Hosts go in first, so a history entry equal to a host's connection is skipped in the
        // loop below and appears only once.
        suggestions.addAll(SuggestionFactory.fromConnections(hosts, R.string.suggestions));
        for (UsedHost usedHost : recentHosts) {
            if (!containsUsedHost(suggestions, usedHost)) {
                suggestions.add(SuggestionFactory.fromConnection(usedHost, R.string.suggestions));
            }
        }
    }

    List<Host> getFrequentHosts() {
        return frequentHosts;
    }

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }

    private boolean containsUsedHost(List<Suggestion> suggestions, UsedHost usedHost) {
        for (Suggestion suggestion : suggestions) {
            // Linear scan using UsedHost.equals on each suggestion's connection, so the
            // constructor's cost grows with the number of hosts times the number of history
            // entries.
            if (usedHost.equals(suggestion.getConnection())) {
                return true;
            }
        }

        return false;
    }

    private List<Host> selectFrequentHosts(List<Host> hosts) {
        final HostTitleComparator finalComparator = new HostTitleComparator();
        final HostDateComparator tieBreaker = new HostDateComparator();
        List<Host> sortedHosts = new ArrayList<>(hosts.size());
        sortedHosts.addAll(hosts);
        // Highest use counter first. Ties go to HostDateComparator reversed, then title ascending.
        Collections.sort(sortedHosts, new Comparator<Host>() {
            @Override
            public int compare(Host host1, Host host2) {
                // Arguments are swapped to sort descending: counters 5 and 2 compare as negative,
                // which puts the host with 5 first.
                int useCounterCompare = Integer.compare(host2.getUseCounter(), host1.getUseCounter());
                if (useCounterCompare == 0) {
                    useCounterCompare = tieBreaker.compare(host2, host1);
                }
                if (useCounterCompare == 0) {
                    useCounterCompare = finalComparator.compare(host1, host2);
                }
                return useCounterCompare;
            }
        });
        List<Host> frequentHosts = new ArrayList<>();
        for (Host host : sortedHosts) {
            // Hosts with a counter of zero or less are never chosen. For example, counters 7, 4,
            // 0, 0 yield only two frequent hosts, so the result can hold fewer than three or none.
            if (host.getUseCounter() <= 0) {
                continue;
            }
            frequentHosts.add(host);
            // The limit is checked after each add, so at most three hosts are returned.
            if (frequentHosts.size() >= 3) {
                break;
            }
        }

        return frequentHosts;
    }
}
