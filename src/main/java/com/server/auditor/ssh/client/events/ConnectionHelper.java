/*
 * Holds the activity and list between attach and detach; detach drops both references, so this
 * helper keeps neither alive after the list's view is gone.
 */
package com.server.auditor.ssh.client.events;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

/** Ties a connection list to its activity while the list's view exists. */
public class ConnectionHelper {
    private FragmentActivity activity;
    private RecyclerView recyclerView;

    public void attach(FragmentActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void detach() {
        activity = null;
        recyclerView = null;
    }
}
