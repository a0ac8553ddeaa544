/*
 * Loads suggestions off the main thread. It reads all hosts and the non-deleted history records,
 * builds the frequent and recent lists, and wraps them in a SuggestionsResult. The loader caches
 * the last result and redelivers it on start, forcing a new load only when no result is cached or
 * the content has changed. A reset drops the cache.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.fragments.history.HistoryConverter;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

class SuggestionsLoader extends AsyncTaskLoader<SuggestionsLoader.SuggestionsResult> {

    class SuggestionsResult {
        private final List<Suggestion> suggestions;
        private final List<Suggestion> recentConnections;

        public SuggestionsResult(List<Suggestion> suggestions, List<Suggestion> recentConnections) {
            this.suggestions = suggestions;
            this.recentConnections = recentConnections;
        }

        public List<Suggestion> getRecentConnections() {
            return recentConnections;
        }

        public List<Suggestion> getSuggestions() {
            return suggestions;
        }
    }

    private SuggestionsResult result;
    /**
     * Each load fills new lists, so a result already delivered is never changed.
     */
    private List<Suggestion> suggestions;
    private List<Suggestion> recentConnections;

    SuggestionsLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(SuggestionsResult data) {
        // A result that finishes after a reset is discarded rather than cached or delivered.
        if (isReset()) {
            return;
        }

        result = data;
        // While stopped, the result is only cached, and onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        // Cancels any running load before the cache is cleared.
        onStopLoading();

        result = null;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // On a first start with no cache a load is forced. On a later start with a cache and no
        // content change, only the cached result is delivered.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public SuggestionsResult loadInBackground() {
        List<Host> hosts = DatabaseProvider.getInstance().getHostDbAdapter().getItemsForBaseAdapter();
        List<UsedHost> recentHosts = HistoryConverter.toUsedHosts(DatabaseProvider.getInstance().getUsedHostDbAdapter().getItemListWhichNotDeleted());

        // The frequent list is built first because RecentHostsSuggestions needs it both to head
        // the recent section and to exclude those hosts from recent connections.
        FrequentHostsSuggestions frequentHostsSuggestions = new FrequentHostsSuggestions(hosts, recentHosts);
        suggestions = new ArrayList<>();
        suggestions.addAll(frequentHostsSuggestions.getSuggestions());

        List<Host> frequentHosts = frequentHostsSuggestions.getFrequentHosts();

        RecentHostsSuggestions recentHostsSuggestions = new RecentHostsSuggestions(hosts, recentHosts, frequentHosts);
        recentConnections = new ArrayList<>();
        recentConnections.addAll(recentHostsSuggestions.getSuggestions());

        return new SuggestionsResult(suggestions, recentConnections);
    }
}
