/*
 * Base of every row: a title that setTitle may change later and a connection fixed at
 * construction, null for rows such as actions and headers that are built without one.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items;

import com.server.auditor.ssh.client.models.connections.Connection;

/** A listed target: its title and, when it can be connected, its connection. */
public class SuggestionItem {
    protected String title;
    protected final Connection connection;

    public SuggestionItem(String title, Connection connection) {
        this.title = title;
        this.connection = connection;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Connection getConnection() {
        return connection;
    }
}
