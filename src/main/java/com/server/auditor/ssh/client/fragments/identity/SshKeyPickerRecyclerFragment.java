/*
 * Picker version that lists SSH keys. Identity loading, the FAB menu, long-press and action mode
 * are switched off. The keys from the parent are filtered of shared ones unless the "hide_shared"
 * argument is false.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemViewHolder;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;

import java.util.ArrayList;
import java.util.List;

public class SshKeyPickerRecyclerFragment extends IdentityRecyclerFragment {
    private boolean hideShared;

    @Override
    protected void setupFabMenu() {
    }

    @Override
    protected KeychainAdapter.Listener getItemsListener() {
        return null;
    }

    @Override
    protected void loadIdentities() {
    }

    @Override
    protected KeychainAdapter.Listener getSelectionListener() {
        return null;
    }

    @Override
    public void onItemClick(int position, ItemViewHolder holder) {
        super.onItemClick(position, holder);
    }

    @Override
    protected int getEmptyHintResId() {
        return R.string.empty_hint_ssh_keys;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_key;
    }

    @Override
    public boolean onItemLongClick(int position, Point point, ItemViewHolder holder) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    protected List<SshKeyItem> getKeys(String query) {
        // Returns a new list. With hideShared, only keys whose isShared is false are kept.
        List<SshKeyItem> keyItems = super.getKeys(query);
        List<SshKeyItem> result = new ArrayList<>();

        if (!hideShared) {
            result.addAll(keyItems);
        } else {
            for (SshKeyItem keyItem : keyItems) {
                if (!keyItem.isShared()) {
                    result.add(keyItem);
                }
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared keys are hidden when there are no arguments or no "hide_shared" key; only an
        // explicit false shows them.
        hideShared = getArguments() == null || getArguments().getBoolean("hide_shared", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int sidePadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        // Padding comes from the same dimension resources as the identity picker, truncated to
        // whole pixels.
        recyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView emptyTitle = view.findViewById(R.id.empty_title);

        // The empty-state title changes only when the layout contains that view.
        if (emptyTitle != null) {
            emptyTitle.setText(R.string.key_select_empty_title);
        }
    }
}
