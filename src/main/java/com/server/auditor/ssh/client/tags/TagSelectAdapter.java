/*
 * Binds tags into RecyclerView rows whose icon shows selection, and flips a tag's selected flag
 * when its row is tapped. Each tap reports the whole item list to the OnTagListener, not just the
 * tag that changed. replaceItems refills the list passed to the constructor in place rather than
 * swapping references.
 */
package com.server.auditor.ssh.client.tags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.ModernTagManagerFragment;

import java.util.List;

public class TagSelectAdapter extends RecyclerView.Adapter<TagSelectAdapter.TagViewHolder> {

    private List<TagDBModel> items;
    private ModernTagManagerFragment.OnTagListener listener;

    public TagSelectAdapter(List<TagDBModel> items, ModernTagManagerFragment.OnTagListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        final TagDBModel model = items.get(position);
        holder.titleView.setText(model.getTitle());
        if (model.isSelected()) {
            holder.selectionIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            holder.selectionIcon.setVisibility(View.INVISIBLE);
        }
        // The current state is read from the icon rather than the model, then icon and model are
        // flipped together so they stay in step.
        holder.itemView.setOnClickListener(v -> {
            boolean selected = holder.selectionIcon.getVisibility() == View.VISIBLE;
            if (selected) {
                holder.selectionIcon.setVisibility(View.INVISIBLE);
                model.setSelected(false);
            } else {
                holder.selectionIcon.setVisibility(View.VISIBLE);
                model.setSelected(true);
            }
            // The listener receives the full list after every toggle and must be non-null.
            listener.onTagsSelected(items);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public TagDBModel getItemAt(int index) {
        return items.get(index);
    }

    public List<TagDBModel> getItems() {
        return items;
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.modern_tag_item, parent, false);
        return new TagViewHolder(v);
    }

    public int indexOf(TagDBModel model) {
        for (int i = 0; i < items.size(); i++) {
            // Equality-based search over the items; returns -1 when the tag is absent.
            if (items.get(i).equals(model)) {
                return i;
            }
        }
        return -1;
    }

    public void replaceItems(List<TagDBModel> items) {
        // Clears and refills the same list object, so the caller's original list sees the change
        // too.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Holds the title and selection icon views, looked up once when the holder is created.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private ImageView selectionIcon;

        public TagViewHolder(View view) {
            super(view);
            titleView = itemView.findViewById(R.id.tag_title);
            selectionIcon = itemView.findViewById(R.id.selection_icon);
        }
    }
}
