/*
 * Receives the adapter position of a tapped edit or delete button.
 */
package com.server.auditor.ssh.client.tags;

public abstract class TagActionListener {
    public abstract void onEdit(int position);
    public abstract void onDelete(int position);
}
