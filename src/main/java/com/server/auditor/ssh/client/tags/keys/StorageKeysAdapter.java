/*
 * Adapter over a mixed list of SshKeyItem and Identity objects, each drawn as a single TextView
 * row.
 */
package com.server.auditor.ssh.client.tags.keys;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/** One row per stored SSH key or identity of the list it is given. */
public class StorageKeysAdapter extends BaseAdapter {

    private final Context context;
    /**
     * After setItems, this is the caller's own list, not a copy.
     */
    private List<Object> items = new ArrayList<>();

    public StorageKeysAdapter(Context context) {
        this.context = context;
    }

    /** Shows the given list itself, so later changes to it show after notifyDataSetChanged. */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    /**
     * Clears and refills the held list in place, so after setItems the caller's list changes too;
     * it does not call notifyDataSetChanged, so the caller must.
     */
    public void replaceItems(ArrayList<Object> newItems) {
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : View.inflate(context, R.layout.simple_list_item, null));
        Object item = items.get(position);
        // Anything not an SshKeyItem is cast to Identity, so the list may hold only those two
        // types.
        if (item instanceof SshKeyItem) {
            view.setText(((SshKeyItem) item).getLabel());
        } else {
            Identity identity = (Identity) item;
            // An identity without a title shows its username; for example, a null title and the
            // username root shows root.
            view.setText(identity.getTitle() != null ? identity.getTitle() : identity.getUsername());
        }
        return view;
    }
}
