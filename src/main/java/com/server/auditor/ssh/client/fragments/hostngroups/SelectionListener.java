/*
 * Receives the adapter position of the row that was tapped.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

/** Told of a tap on a selectable row. */
public interface SelectionListener {
    void onItemClick(int position);
}
