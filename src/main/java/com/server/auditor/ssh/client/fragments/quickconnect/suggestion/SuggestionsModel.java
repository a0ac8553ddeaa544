/*
 * Keeps two source lists, suggestions and recent, and rebuilds the flat row list after every
 * change to them, to showAll or to the query, so getItems reflects the last call. build copies the
 * chosen source and, in showAll mode, appends the recent rows whose connection no suggestion
 * already has. It then drops rows the query does not match and buckets the rest by group title in
 * first-seen order, with a header row before each bucket.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the searchable suggestions and the recent section, and builds the shown list: the recent
 * section alone, or with showAll the suggestions followed by the recent rows they do not repeat;
 * filtered by the query and grouped under header rows.
 */
public class SuggestionsModel {
    private final List<Suggestion> suggestions = new ArrayList<>();
    private final List<Suggestion> recent = new ArrayList<>();
    /**
     * The built rows, headers included; getItems hands out this same list object, which the next
     * build clears and refills.
     */
    private final List<Suggestion> items = new ArrayList<>();
    private boolean showAll;
    private String query = "";

    public void setSuggestions(List<Suggestion> suggestions, List<Suggestion> recent) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions);
        this.recent.clear();
        this.recent.addAll(recent);
        build();
    }

    public void addSuggestion(Suggestion suggestion) {
        recent.add(suggestion);
        build();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        build();
    }

    public void filter(String query) {
        // Lowercasing with a fixed locale keeps matching independent of the device language, and
        // contains lowercases row text the same way, so the match ignores case; null becomes the
        // empty query, which matches every row.
        this.query = query == null ? "" : query.toLowerCase(Locale.ENGLISH);
        build();
    }

    public List<Suggestion> getItems() {
        return items;
    }

    public int getSuggestionsCount() {
        // Counts both source lists whole, so rows hidden by the filter or dropped as recent
        // duplicates are counted and header rows are not.
        return suggestions.size() + recent.size();
    }

    private void build() {
        List<Suggestion> shown = new ArrayList<>(showAll ? suggestions : recent);
        if (showAll) {
            for (Suggestion suggestion : recent) {
                // Rows without a connection are always kept; a recent row is checked only against
                // suggestions, so two recent rows with equal connections both stay.
                if (suggestion.getConnection() == null || !containsConnection(suggestion)) {
                    shown.add(suggestion);
                }
            }
        }
        // Rows of one group join even when not adjacent: shown A(g1), B(g2), C(g1) gives header
        // g1, A, C, header g2, B; a group with no matching row gets no header.
        Map<Integer, List<Suggestion>> groups = new LinkedHashMap<>();
        for (Suggestion suggestion : shown) {
            if (matches(suggestion)) {
                if (!groups.containsKey(suggestion.getGroupTitle())) {
                    groups.put(suggestion.getGroupTitle(), new ArrayList<>());
                }
                groups.get(suggestion.getGroupTitle()).add(suggestion);
            }
        }
        items.clear();
        for (Map.Entry<Integer, List<Suggestion>> group : groups.entrySet()) {
            items.add(Suggestion.header(group.getKey()));
            items.addAll(group.getValue());
        }
    }

    private boolean containsConnection(Suggestion recentSuggestion) {
        for (Suggestion suggestion : suggestions) {
            if (recentSuggestion.getConnection().equals(suggestion.getConnection())) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Suggestion suggestion) {
        return query.isEmpty() || contains(suggestion.getTitle()) || contains(suggestion.getText());
    }

    private boolean contains(CharSequence text) {
        return text != null && text.toString().toLowerCase(Locale.ENGLISH).contains(query);
    }
}
