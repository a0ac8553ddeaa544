/*
 * Holds the two text views of a two-line row, found once by the platform's text1 and text2 ids so
 * that binding a row needs no further lookup.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** A list row with a title and a subtitle. */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TextView subtitle;

    public ItemViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(android.R.id.text1);
        subtitle = itemView.findViewById(android.R.id.text2);
    }
}
