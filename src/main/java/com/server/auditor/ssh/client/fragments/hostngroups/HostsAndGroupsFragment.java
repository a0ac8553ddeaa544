package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.exceptions.HostSaveException;
import com.server.auditor.ssh.client.fragments.chaininghosts.EditChainingHostsFragment;
import com.server.auditor.ssh.client.fragments.editors.group.CreateGroupFragment;
import com.server.auditor.ssh.client.fragments.editors.group.EditGroupFragment;
import com.server.auditor.ssh.client.fragments.editors.host.CreateHostFragment;
import com.server.auditor.ssh.client.fragments.editors.host.EditHostFragment;
import com.server.auditor.ssh.client.fragments.editors.host.ReplicateHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.CreateNewLocalHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.EditLocalHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.ReplicateLocalHostFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's list of saved groups and hosts; its menu creates them, a tapped one offers its
 * editors. Opened by a host picker, it lists only the hosts not excluded and reports the tapped one.
 */
public class HostsAndGroupsFragment extends Fragment implements EditorCallback {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    private List<Host> excludedHosts;
    private HostPicker.OnHostPickedListener pickListener;

    public void setPicker(List<Host> excludedHosts, HostPicker.OnHostPickedListener pickListener) {
        this.excludedHosts = excludedHosts;
        this.pickListener = pickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(pickListener == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Object> items = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        if (pickListener == null) {
            for (GroupDBModel group : SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
                items.add(group);
                titles.add(getString(R.string.group_list_item, group.getTitle()));
            }
        }
        for (Host host : SAFactory.getInstance().getHostDBAdapter().getItemsForBaseAdapter()) {
            if (pickListener == null || !excludedHosts.contains(host)) {
                items.add(host);
                titles.add(host.getAlias() != null && !host.getAlias().isEmpty() ? host.getAlias() : host.getHost());
            }
        }
        return rows(getActivity(), titles, position -> {
            if (pickListener != null) {
                pickListener.onHostPicked((Host) items.get(position));
            } else if (items.get(position) instanceof Host) {
                showHostActions((Host) items.get(position));
            } else {
                show(EditGroupFragment.newInstance(((GroupDBModel) items.get(position)).getIdInDatabase()));
            }
        });
    }

    /** A scrolling column of tappable rows. */
    static View rows(Context context, List<String> titles, OnRowClickListener listener) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < titles.size(); i++) {
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.simple_list_item, column, false);
            row.setText(titles.get(i));
            int position = i;
            row.setOnClickListener(v -> listener.onRowClick(position));
            column.addView(row);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(column);
        return scrollView;
    }

    private void showHostActions(Host host) {
        boolean local = host.getHostType() == HostType.local;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(host.getAlias())
                .setPositiveButton(R.string.edit, (d, w) -> show(local
                        ? EditLocalHostFragment.newInstance(host) : EditHostFragment.newInstance(host)))
                .setNegativeButton(R.string.duplicate, (d, w) -> show(local
                        ? ReplicateLocalHostFragment.newInstance(host) : ReplicateHostFragment.newInstance(host)));
        if (!local) {
            builder.setNeutralButton(R.string.edit_chain, (d, w) -> {
                EditChainingHostsFragment chainEditor =
                        EditChainingHostsFragment.newInstance(host.getHost(), host.getChainingHost(), host);
                chainEditor.setListener(chain -> saveChain(host, chain));
                show(chainEditor);
            });
        }
        builder.show();
    }

    private void saveChain(Host host, ChainingHost chain) {
        SyncServiceHelper syncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        try {
            if (SAFactory.getInstance().createHostManager(syncServiceHelper)
                    .updateHost(host.getId(), host, chain, TagsEditorLayout.extractTags(host))) {
                syncServiceHelper.startFullSync();
            }
        } catch (HostSaveException e) {
            Crashlytics.logException(e);
        }
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hosts_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_host:
                show(CreateHostFragment.newInstance(null));
                return true;
            case R.id.new_group:
                show(CreateGroupFragment.newInstance(null));
                return true;
            case R.id.new_local_terminal:
                show(CreateNewLocalHostFragment.newInstance(null));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.hosts_title;
    }
}
