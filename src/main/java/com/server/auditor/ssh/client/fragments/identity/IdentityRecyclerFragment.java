/*
 * Builds one flat list, identities first and then SSH keys, and shares that list with a
 * KeychainAdapter. An empty hint is shown when the list holds nothing. Taps come back through the
 * Listener methods here unless a subclass supplies its own listeners, and a tap reports the row's
 * object and then pops the back stack. The empty hook methods run in a fixed order during view
 * setup, when the action mode ends and when the view is torn down, so a subclass fills in only the
 * steps it needs.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.fragments.hostngroups.ItemViewHolder;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * List of saved identities followed by stored SSH keys. A tap hands the row's item to the
 * OnItemPickedListener and leaves the screen. Subclasses narrow the list through the hooks.
 */
public abstract class IdentityRecyclerFragment extends Fragment
        implements KeychainAdapter.Listener, ActionMode.Callback, EditorCallback {

    public interface OnItemPickedListener {
        void onItemPicked(Object item);
    }

    protected RecyclerView recyclerView;
    /**
     * This is the same list object the adapter reads, so changes to it show only after a notify
     * call.
     */
    private final List<Object> items = new ArrayList<>();
    private KeychainAdapter adapter;
    private View emptyLayout;
    private OnItemPickedListener onItemPickedListener;

    public void setOnItemPickedListener(OnItemPickedListener listener) {
        onItemPickedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.identity_recycler_fragment, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        emptyLayout = view.findViewById(R.id.empty_layout);
        ((TextView) view.findViewById(R.id.empty_hint)).setText(getEmptyHintResId());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come first, because it creates the adapter that the notify call below uses.
        initViews();
        // Cleared first because the view can be recreated while this fragment instance, and so
        // this list, lives on. Without it the rows would double.
        items.clear();
        loadIdentities();
        loadKeys();
        // These subclass hooks run after the list is filled and before the adapter is told of it.
        observeKeys();
        restoreKeysState();
        updateKeysHeader();
        updateKeysCounter();
        adapter.notifyDataSetChanged();
        // Decided on the full list, so a single key with no identities still hides the hint.
        emptyLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // The floating-button hook runs before the view is released.
        hideFloatingButton();
        super.onDestroyView();
    }

    protected void initViews() {
        KeychainAdapter.Listener itemsListener = getItemsListener();
        KeychainAdapter.Listener selectionListener = getSelectionListener();
        // When a subclass returns null for a listener, this fragment's own tap and long-press
        // handling is used instead.
        adapter = new KeychainAdapter(items, itemsListener != null ? itemsListener : this,
                selectionListener != null ? selectionListener : this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        setupFabMenu();
    }

    protected void loadIdentities() {
        items.addAll(getIdentities(null));
    }

    protected void loadKeys() {
        items.addAll(getKeys(null));
    }

    /** Saved (visible) identities whose title or username holds the query; all for an empty one. */
    protected List<Identity> getIdentities(String query) {
        List<Identity> result = new ArrayList<>();
        for (Identity identity : SAFactory.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter()) {
            // The match is a case-sensitive substring test on the title and username joined with
            // no separator. For example, title web and username root match the query broo, which
            // spans both.
            if (TextUtils.isEmpty(query) || (identity.getTitle() + identity.getUsername()).contains(query)) {
                result.add(identity);
            }
        }
        return result;
    }

    /** Stored keys whose label holds the query; all for an empty one. */
    protected List<SshKeyItem> getKeys(String query) {
        List<SshKeyItem> result = new ArrayList<>();
        for (SshKeyItem key : SAFactory.getInstance().getStorageKeysHelper().getStorageKeysItemListView()) {
            // Case-sensitive like the identity match; an empty or null query keeps every key.
            if (TextUtils.isEmpty(query) || String.valueOf(key.getLabel()).contains(query)) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public void onItemClick(int position, ItemViewHolder holder) {
        // A row that is being removed or moved has no adapter position, so a tap on it is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (onItemPickedListener != null) {
            onItemPickedListener.onItemPicked(adapter.getItem(position));
        }
        // Leaves the screen whether or not a listener is set.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public boolean onItemLongClick(int position, Point point, ItemViewHolder holder) {
        // Returning false leaves the long press unconsumed, so the base list starts no selection.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Ending the action mode restores the floating button through the subclass hook.
        showFloatingButton();
    }

    protected KeychainAdapter.Listener getItemsListener() {
        return null;
    }

    protected KeychainAdapter.Listener getSelectionListener() {
        return null;
    }

    protected void hideFloatingButton() {
    }

    protected void showFloatingButton() {
    }

    protected void setupFabMenu() {
    }

    protected void observeKeys() {
    }

    protected void restoreKeysState() {
    }

    protected void updateKeysHeader() {
    }

    protected void updateKeysCounter() {
    }

    protected abstract int getEmptyHintResId();
}
