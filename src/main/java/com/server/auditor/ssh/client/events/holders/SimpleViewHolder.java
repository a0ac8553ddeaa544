/*
 * Shows any item as header text: bind writes String.valueOf(item) into the header_text view, so a
 * null item reads "null", and the view is looked up again on each call.
 */
package com.server.auditor.ssh.client.events.holders;

import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/** A header row: one text. */
public class SimpleViewHolder<T> extends RecyclerViewHolder<T> {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(T item, boolean selected) {
        getHeaderTextView().setText(String.valueOf(item));
    }

    public TextView getHeaderTextView() {
        return itemView.findViewById(R.id.header_text);
    }
}
