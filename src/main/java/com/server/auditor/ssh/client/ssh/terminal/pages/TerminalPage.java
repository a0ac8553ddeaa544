/*
 * Calls the container makes on its current page about search, suggestions, title and menu choices.
 */
package com.server.auditor.ssh.client.ssh.terminal.pages;

/** A page hosted by the terminal and hosts container. */
public interface TerminalPage {
    void onSearchCleared();

    void onSuggestionsHidden();

    int getTitleRes();

    boolean onOptionSelected(int which);
}
