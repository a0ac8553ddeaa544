/*
 * A ViewModel, so the stored suggestion outlives the activity being recreated while a permission
 * dialog is shown; the caller sets it, reads it back with the result and then clears it.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;

/** Keeps a suggestion waiting for a permission result across the permission dialog. */
public class NavigationViewModel extends ViewModel {
    private Suggestion pendingSuggestion;

    public Suggestion getPendingSuggestion() {
        return pendingSuggestion;
    }

    public void setPendingSuggestion(Suggestion suggestion) {
        pendingSuggestion = suggestion;
    }

    public void clearPendingSuggestion() {
        pendingSuggestion = null;
    }
}
