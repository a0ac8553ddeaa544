/*
 * Base for list rows that report taps by position and mark selection through the view's activated
 * state.
 */
package com.server.auditor.ssh.client.events.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.SelectionListener;

/** A tappable row with title, subtitle, icon and action view, shown selected or not. */
public abstract class SelectableViewHolder<T> extends RecyclerViewHolder<T> {

    public SelectableViewHolder(View itemView, SelectionListener listener) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, so it follows items moved since binding,
                // though it can be RecyclerView.NO_POSITION during a pending layout change; a null
                // listener ignores taps.
                listener.onItemClick(getAdapterPosition());
            }
        });
    }

    @Override
    public void bind(T item, boolean selected) {
        // Set first so state-list backgrounds show selection before the subclass draws the item.
        itemView.setActivated(selected);
        bindItem(item, selected);
    }

    protected abstract void bindItem(T item, boolean selected);

    public TextView getTitleView() {
        // Looked up on every call and not cached; gives null if the row's layout lacks the id.
        return itemView.findViewById(R.id.title);
    }

    public TextView getSubtitleView() {
        return itemView.findViewById(R.id.subtitle);
    }

    public View getActionView() {
        return itemView.findViewById(R.id.action_view);
    }

    public ImageView getIconView() {
        return itemView.findViewById(R.id.icon);
    }
}
