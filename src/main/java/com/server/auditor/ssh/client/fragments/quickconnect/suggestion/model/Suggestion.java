/*
 * Extends SuggestionItem with the row's text, group title, icon, tag and header flag, all fixed at
 * construction.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.SuggestionItem;
import com.server.auditor.ssh.client.models.connections.Connection;

/** A row of the suggestion list: a target or an action, or the header of a group. */
public class Suggestion extends SuggestionItem {
    private final CharSequence text;
    /**
     * An int that SuggestionsModel uses as the grouping key and the adapter uses as a string
     * resource for the header text.
     */
    private final int groupTitle;
    private final int icon;
    private final String tag;
    /**
     * True only for rows made by header(); the public constructor always passes false.
     */
    private final boolean header;

    public Suggestion(String title, CharSequence text, Connection connection, int groupTitle, int icon, String tag) {
        this(title, text, connection, groupTitle, icon, tag, false);
    }

    private Suggestion(String title, CharSequence text, Connection connection, int groupTitle, int icon,
                       String tag, boolean header) {
        super(title, connection);
        this.text = text;
        this.groupTitle = groupTitle;
        this.icon = icon;
        this.tag = tag;
        this.header = header;
    }

    public static Suggestion header(int groupTitle) {
        // Header rows carry only the group title, with no title, text or connection and icon 0;
        // the model adds them after filtering, so the query never hides them.
        return new Suggestion(null, null, null, groupTitle, 0, null, true);
    }

    /** The text put into the quick-connect field. */
    public CharSequence getText() {
        return text;
    }

    public int getGroupTitle() {
        return groupTitle;
    }

    public int getIcon() {
        return icon;
    }

    public String getTag() {
        return tag;
    }

    public boolean isHeader() {
        return header;
    }
}
