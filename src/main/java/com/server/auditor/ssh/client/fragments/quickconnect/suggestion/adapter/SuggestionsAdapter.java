/*
 * Shows a private copy of the model's rows in a RecyclerView, so the view sees model changes only
 * when updateItems copies them and notifies. Header rows use the header layout and get no
 * handlers; every other row gets tap and long-tap handlers that look up the current row and pass
 * it to the listener.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.SuggestionsModel;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;

import java.util.ArrayList;
import java.util.List;

/** Shows the model's header and suggestion rows and forwards taps and long taps. */
public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AdapterListener {
        boolean onSuggestionLongClick(Suggestion suggestion);

        void onSuggestionClick(Suggestion suggestion);
    }

    private final SuggestionsModel model;
    private final AdapterListener listener;
    /**
     * Refreshed only by updateItems; positions and view types are read from here, not from the
     * model.
     */
    private final List<Suggestion> items = new ArrayList<>();

    public SuggestionsAdapter(SuggestionsModel model, AdapterListener listener) {
        this.model = model;
        this.listener = listener;
    }

    public void updateItems() {
        items.clear();
        items.addAll(model.getItems());
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a header row and 1 a suggestion row; onCreateViewHolder picks the layout and
        // attaches handlers by this value.
        return items.get(position).isHeader() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType == 0 ? R.layout.header : R.layout.suggestion_item, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) { };
        if (viewType == 1) {
            view.setOnClickListener(v -> {
                // getAdapterPosition is -1 once the row is removed or while data changes are
                // pending, so such taps are ignored; reading the position at tap time keeps
                // recycled holders pointing at the right row.
                if (holder.getAdapterPosition() >= 0) {
                    listener.onSuggestionClick(items.get(holder.getAdapterPosition()));
                }
            });
            // Without a position the long tap returns false and is not consumed; otherwise the
            // listener's result decides.
            view.setOnLongClickListener(v -> holder.getAdapterPosition() >= 0
                    && listener.onSuggestionLongClick(items.get(holder.getAdapterPosition())));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Suggestion suggestion = items.get(position);
        if (suggestion.isHeader()) {
            ((TextView) holder.itemView.findViewById(R.id.header_text)).setText(suggestion.getGroupTitle());
            return;
        }
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(suggestion.getTitle());
        ((TextView) holder.itemView.findViewById(R.id.subtitle)).setText(suggestion.getText());
        ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageResource(suggestion.getIcon());
    }
}
