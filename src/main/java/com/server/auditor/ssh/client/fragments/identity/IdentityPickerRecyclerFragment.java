/*
 * Picker version of the identity list. Key loading, key counters, the FAB menu, long-press and
 * action mode are all switched off, and a floating button opens CreateIdentityFragment in the
 * content frame. Shared identities are filtered out unless the "hide_shared" argument is false;
 * with no arguments or no such key they are hidden.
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
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemViewHolder;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

public class IdentityPickerRecyclerFragment extends IdentityRecyclerFragment {
    private FloatingActionButton floatingActionButton;
    private boolean hideShared;

    @Override
    protected void hideFloatingButton() {
        floatingActionButton.hide(true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setupFloatingActionButton();
    }

    /**
     * Returns no item listener, unlike the full list.
     */
    @Override
    protected KeychainAdapter.Listener getItemsListener() {
        return null;
    }

    @Override
    protected void showFloatingButton() {
        floatingActionButton.show(true);
    }

    @Override
    protected void setupFabMenu() {
        // empty
    }

    @Override
    protected void updateKeysHeader() {
        // empty
    }

    @Override
    protected void updateKeysCounter() {
        // empty
    }

    /**
     * The key hooks are left empty, so this picker loads, observes and counts no SSH keys.
     */
    @Override
    protected void loadKeys() {
        // empty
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
    protected void observeKeys() {
        // empty
    }

    @Override
    protected void restoreKeysState() {
        // empty
    }

    @Override
    protected int getEmptyHintResId() {
        return R.string.empty_hint_ssh_identities;
    }

    protected void setupFloatingActionButton() {
        // The button is looked up in the activity's layout, not the fragment's, so the hosting
        // activity must contain floating_action_button.
        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(v -> {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Replacing with a back-stack entry lets Back, or the editor's own popBackStack after
            // saving, return to the picker.
            fragmentTransaction.replace(R.id.content_frame, new CreateIdentityFragment());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });
        floatingActionButton.show(false);
    }

    @Override
    public int getTitleResId() {
        return R.string.select_identity;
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
    protected List<Identity> getIdentities(String query) {
        // Returns a new list. With hideShared, a parent list of A shared and B not shared gives
        // just B.
        List<Identity> identities = super.getIdentities(query);
        List<Identity> result = new ArrayList<>();

        if (!hideShared) {
            result.addAll(identities);
        } else {
            for (Identity identity : identities) {
                if (!identity.isShared()) {
                    result.add(identity);
                }
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No arguments, or no "hide_shared" key, means hide shared identities; only an explicit
        // false shows all.
        hideShared = getArguments() == null || getArguments().getBoolean("hide_shared", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The padding dimensions are truncated to whole pixels before being applied to the
        // recycler.
        int sidePadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);

        recyclerView.setPadding(sidePadding, topPadding, sidePadding, bottomPadding);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView emptyTitle = view.findViewById(R.id.empty_title);

        // The empty-state title is replaced only when the layout contains that view.
        if (emptyTitle != null) {
            emptyTitle.setText(R.string.identity_select_empty_title);
        }
    }
}
