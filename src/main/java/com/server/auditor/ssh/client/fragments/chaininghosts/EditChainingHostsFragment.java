/*
 * Lets the user edit the ordered list of hosts that are chained in front of a target address.
 * onCreate reads the arguments once into hostList and the adapter. setupViews rebuilds the screen
 * from that state each time the view is created: it moves any host returned by the picker to the
 * front, shows the route, and keeps hosts already in use out of the picker. saveChanges writes
 * hostList into the chaining object, hands it to the listener and pops this screen off the back
 * stack.
 */
package com.server.auditor.ssh.client.fragments.chaininghosts;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.common.chaining.ChainingHostsAdapter;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.fragments.editors.base.NewEditorFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

public class EditChainingHostsFragment extends NewEditorFragment implements EditorCallback {

    private ChainingHostsListener listener;
    /**
     * Working copy of the chain, seeded in onCreate from the passed ChainingHost. It is saved in
     * this order, and its first entry is the hop named in the connection text.
     */
    private List<Host> hostList = new ArrayList<Host>();
    private ChainingHost chainingHost;
    private String hostAddress;
    /**
     * Set by the picker callback, then consumed and cleared on the next setupViews run, so each
     * picked host is inserted only once.
     */
    private Host pickedHost;
    private Host editedHost;
    private ChainingHostsAdapter hostsAdapter;
    private TextView connectionToView;
    private Button clearAllButton;

    /**
     * Packs the target address, the existing chain and the edited host into the arguments, which
     * onCreate reads back under the same keys. Any of the three may be null.
     */
    public static EditChainingHostsFragment newInstance(String hostAddress, ChainingHost chainingHost, Host editedHost) {
        EditChainingHostsFragment fragment = new EditChainingHostsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bundle_host_key", hostAddress);
        bundle.putParcelable("bundle_chaining_hosts_key", chainingHost);
        bundle.putParcelable("bundle_edited_host", editedHost);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupViews(View view) {

        // The callback only records the choice; the host reaches the list when setupViews next
        // runs.
        HostPicker picker = new HostPicker(getActivity(), getFragmentManager(), R.id.content_frame, host -> pickedHost = host);

        picker.bindViews((ViewGroup) view.findViewById(R.id.host_picker_root));

        LinearLayout expandableTransitionViewGroup = (LinearLayout) view.findViewById(R.id.expandable_layout);
        // Animate size changes of the children
        expandableTransitionViewGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        expandableTransitionViewGroup.getLayoutTransition().setDuration(200);
        expandableTransitionViewGroup.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING, new LinearInterpolator());

        //if a host has been picked via the picker, add it at the start of the list
        if (pickedHost != null) {
            // Index 0 puts the newest pick at the head. With chain [B] and pick A the list becomes
            // [A, B], and the connection text then names A. Clearing pickedHost afterwards stops a
            // later view rebuild from inserting it a second time.
            hostList.add(0, pickedHost);
            hostsAdapter.addHost(pickedHost);
            pickedHost = null;
        }

        connectionToView = (TextView)view.findViewById(R.id.connectionToTextView);
        // The text first uses the target address; refreshPicker below overwrites it with the first
        // chained host when the list is not empty.
        connectionToView.setText(String.format(getString(R.string.chaining_connection_to), hostAddress));

        //make sure the picker is refreshed at any time, so as to avoid show previously selected hosts
        refreshPicker(picker);


        RecyclerView rv = (RecyclerView) view.findViewById(R.id.hostsRecyclerView);
        // Each of the four item animations is set to 500 ms.
        rv.setItemAnimator(new k.a.a.a.b());
        rv.getItemAnimator().setAddDuration(500);
        rv.getItemAnimator().setRemoveDuration(500);
        rv.getItemAnimator().setMoveDuration(500);
        rv.getItemAnimator().setChangeDuration(500);
        // Vertical scrolling of the list itself is turned off.
        rv.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        rv.setAdapter(hostsAdapter);

        TextView finalHostTextView = (TextView) view.findViewById(R.id.finalHostTextView);
        // The last hop shown is the target address itself.
        finalHostTextView.setText(hostAddress);

        clearAllButton = (Button) view.findViewById(R.id.clearAllButton);
        // The button shows only while the chain has at least one host. INVISIBLE rather than GONE
        // keeps its space in the layout.
        if (hostList.size() > 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.INVISIBLE);
        }

        clearAllButton.setOnClickListener(v -> {
            // After clearing, the picker is refreshed so the removed hosts can be picked again,
            // and the connection text falls back to the target address.
            hostList.clear();
            hostsAdapter.notifyDataSetChanged();
            refreshPicker(picker);
            clearAllButton.setVisibility(View.INVISIBLE);
        });

    }

    /**
     * Builds the picker's exclusion list from the edited host (added once, and skipped if it is
     * already chained) plus every chained host; edited host E and chain [A, B] give [E, A, B].
     * connectionToView is null until setupViews assigns it, so the text update is skipped before
     * then.
     */
    private void refreshPicker(HostPicker picker) {

        List<Host> hosts = new ArrayList<>();
        if (editedHost != null && !hostList.contains(editedHost)) {
            hosts.add(editedHost);
        }
        hosts.addAll(hostList);

        picker.setExcludedHosts(hosts);

        if (connectionToView != null) {
            connectionToView.setText(String.format(getString(R.string.chaining_connection_to), hostList.isEmpty() ? hostAddress : hostList.get(0).getReadableHostname()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read fragment arguments
        if (getArguments() != null) {
            if (getArguments().containsKey("bundle_host_key")) {
                hostAddress = getArguments().getString("bundle_host_key");
            }
            if (getArguments().containsKey("bundle_chaining_hosts_key")) {
                chainingHost = getArguments().getParcelable("bundle_chaining_hosts_key");
            }
            if (getArguments().containsKey("bundle_edited_host")) {
                editedHost = getArguments().getParcelable("bundle_edited_host");
            }
        }

        // The adapter is built once per fragment instance, before any view exists, because
        // setupViews calls addHost on it and reuses it on every rebuild.
        if (chainingHost != null)
            hostList.addAll(chainingHost.getHostList());

        hostsAdapter = new ChainingHostsAdapter(getContext());
        hostsAdapter.setHosts(hostList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.chaining_hosts_edit_fragment, container, false);
        setupViews(view);
        return wrapContentView(view);
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_chain;
    }

    @Override
    public void initContent() {

    }

    @Override
    public boolean isSaveDisabled() {
        return false;
    }

    @Override
    protected void saveChanges() {

        // An existing chaining object gets the new list; otherwise a new one is built from the
        // list with a null first argument.
        if (chainingHost != null) {
            chainingHost.setHostList(hostList);
        } else {
            chainingHost = new ChainingHost(null, hostList);
        }
        if (listener != null) {
            listener.onChainingHostsSaved(chainingHost);
        }
        // Leaves the editor after the save, whether or not a listener was set.
        getFragmentManager().popBackStack();
    }

    public void setListener(ChainingHostsListener listener) {
        this.listener = listener;
    }

    public interface ChainingHostsListener {
        void onChainingHostsSaved(ChainingHost chainingHost);
    }


}
