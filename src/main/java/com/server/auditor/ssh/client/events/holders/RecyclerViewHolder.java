/*
 * Base row holder for lists whose adapter passes each item with whether it is selected; subclasses
 * decide how to draw both.
 */
package com.server.auditor.ssh.client.events.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row that binds one item, selected or not. */
public abstract class RecyclerViewHolder<T> extends RecyclerView.ViewHolder {

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(T item, boolean selected);
}
