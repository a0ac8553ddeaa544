/*
 * Inflates the platform two-line row for every item and fills it from an identity's title and
 * username or from a key's label. The item list is the caller's own list, kept by reference, so
 * the caller adds to it and then notifies. Click handlers are set once per holder and read the
 * holder's current position at click time, so recycled rows report the right item.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.fragments.hostngroups.ItemViewHolder;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.Identity;

import java.util.List;

/** Rows of identities and SSH keys. Taps go to the items listener, long presses to the selection one. */
public class KeychainAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface Listener {
        void onItemClick(int position, ItemViewHolder holder);

        boolean onItemLongClick(int position, Point point, ItemViewHolder holder);
    }

    private final List<Object> items;
    private final Listener itemsListener;
    private final Listener selectionListener;

    public KeychainAdapter(List<Object> items, Listener itemsListener, Listener selectionListener) {
        this.items = items;
        this.itemsListener = itemsListener;
        this.selectionListener = selectionListener;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
        // The position is passed on as is, so a listener can receive NO_POSITION for a row that is
        // being changed.
        holder.itemView.setOnClickListener(v -> itemsListener.onItemClick(holder.getAdapterPosition(), holder));
        holder.itemView.setOnLongClickListener(v -> selectionListener.onItemLongClick(
                holder.getAdapterPosition(), new Point((int) v.getX(), (int) v.getY()), holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof Identity) {
            Identity identity = (Identity) item;
            holder.title.setText(identity.getTitle());
            holder.subtitle.setText(identity.getUsername());
        } else {
            holder.title.setText(((SshKeyItem) item).getLabel());
            // Cleared so that a recycled row that showed an identity keeps no username.
            holder.subtitle.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
