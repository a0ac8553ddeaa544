/*
 * Keeps selected list positions in a SparseBooleanArray that subclasses fill in; isItemSelected
 * reads it, and a position never set counts as not selected.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/** A list adapter that keeps which positions are selected. */
public abstract class SelectableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isItemSelected(int position) {
        return selectedItems.get(position);
    }
}
