/*
 * Feeds a list widget from its own copy of a SuggestionItem list; each row is the simple_list_item
 * layout used as a TextView showing the item's title.
 */
package com.server.auditor.ssh.client.tags.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items.SuggestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per service found on the local network, showing its name.
 */
public class BonjourServiceAdapter extends BaseAdapter {

    private final Context context;
    private final List<SuggestionItem> items = new ArrayList<>();

    public BonjourServiceAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<SuggestionItem> items) {
        this.items.clear();
        // The elements are copied, so later changes to the caller's list show only after another
        // setItems.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SuggestionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an item does not keep its id when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the layout's root must be a TextView for either
        // cast to work.
        TextView view = convertView != null ? (TextView) convertView
                : (TextView) View.inflate(context, R.layout.simple_list_item, null);
        view.setText(items.get(position).getTitle());
        return view;
    }
}
