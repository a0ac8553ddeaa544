/*
 * onCreateView builds two parallel lists, items and titles, and passes the titles to rows, which
 * makes one tappable text row per title; the tapped position then indexes items to choose the
 * action. In launcher mode each group is followed by its hosts, and the rows get indents and drag
 * handlers. In picker mode, set through setPicker, groups are not listed, every host is checked
 * against the exclusions, and there is no menu or dragging. Editors replace this list in the
 * activity's content frame and are added to the back stack.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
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
import androidx.core.view.ViewCompat;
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
import com.server.auditor.ssh.client.fragments.hostngroups.badge.CounterDragShadowBuilder;
import com.server.auditor.ssh.client.fragments.hostngroups.badge.ZoomableView;
import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The launcher's list of saved groups, each with its hosts, then the hosts of no group; its menu
 * creates them, a tapped one offers its editors, a long-pressed host can be dragged onto a group
 * to move it there. Opened by a host picker, it lists only the hosts not excluded and reports the
 * tapped one.
 */
public class HostsAndGroupsFragment extends Fragment implements EditorCallback {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    /**
     * Null outside picker mode, and read only when pickListener is set.
     */
    private List<Host> excludedHosts;
    private HostPicker.OnHostPickedListener pickListener;

    /**
     * Call before the fragment is created; a null listener keeps launcher mode.
     */
    public void setPicker(List<Host> excludedHosts, HostPicker.OnHostPickedListener pickListener) {
        this.excludedHosts = excludedHosts;
        this.pickListener = pickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is decided once here, so setPicker has to come before onCreate.
        setHasOptionsMenu(pickListener == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Object> items = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Copied into a new list so that removing grouped hosts below leaves the adapter's list
        // untouched.
        List<Host> hosts = new ArrayList<>(SAFactory.getInstance().getHostDBAdapter().getItemsForBaseAdapter());
        if (pickListener == null) {
            // Each group is followed by the hosts inside it.
            for (GroupDBModel group : SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
                items.add(group);
                titles.add(getString(R.string.group_list_item, group.getTitle()));
                for (Iterator<Host> it = hosts.iterator(); it.hasNext(); ) {
                    Host host = it.next();
                    // Compares database ids, so separately loaded group objects still match.
                    if (host.getGroup() != null && host.getGroup().getIdInDatabase() == group.getIdInDatabase()) {
                        items.add(host);
                        titles.add(title(host));
                        // Removing matched hosts leaves, for the loop below, only the hosts whose
                        // group is not listed.
                        it.remove();
                    }
                }
            }
        }
        // Marks where the group blocks end. For example, group G1 holding h1 and h2, plus an
        // ungrouped h3, gives items G1, h1, h2, h3 and grouped = 3, so h1 and h2 are indented and
        // h3 is not.
        int grouped = items.size();
        for (Host host : hosts) {
            // In launcher mode every remaining host is listed; in picker mode excluded hosts are
            // dropped using List.contains, and so Host.equals.
            if (pickListener == null || !excludedHosts.contains(host)) {
                items.add(host);
                titles.add(title(host));
            }
        }
        View list = rows(getActivity(), titles, position -> {
            // In picker mode items holds only hosts, so this cast cannot fail there.
            if (pickListener != null) {
                pickListener.onHostPicked((Host) items.get(position));
            } else if (items.get(position) instanceof Host) {
                showHostActions((Host) items.get(position));
            } else {
                show(EditGroupFragment.newInstance(((GroupDBModel) items.get(position)).getIdInDatabase()));
            }
        });
        // Relies on rows returning a ScrollView whose only child is the column, with row i at
        // child index i.
        ViewGroup column = (ViewGroup) ((ViewGroup) list).getChildAt(0);
        // The loop condition ends the loop at once in picker mode, so picker lists get no drag
        // handlers or indents.
        for (int i = 0; i < items.size() && pickListener == null; i++) {
            View row = column.getChildAt(i);
            if (items.get(i) instanceof Host) {
                // The drag carries a one-host list as its local state, and group rows accept only
                // list states.
                List<Host> dragged = Collections.singletonList((Host) items.get(i));
                if (i < grouped) {
                    // Triples the start padding and zeroes the top and bottom; for example, a
                    // start padding of 16 px becomes 48.
                    row.setPaddingRelative(row.getPaddingStart() * 3, 0, row.getPaddingEnd(), 0);
                }
                row.setOnLongClickListener(v -> ViewCompat.startDragAndDrop(v, null, new CounterDragShadowBuilder(v,
                        dragged.size(), new Point(v.getWidth() / 2, v.getHeight() / 2)), dragged, 0));
            } else {
                GroupDBModel group = (GroupDBModel) items.get(i);
                // One zoom wrapper per group row, captured by its listener for every drag.
                ZoomableView zoomable = new ZoomableView(row, group.getIdInDatabase());
                row.setOnDragListener((v, event) -> onGroupDrag(zoomable, group, event));
            }
        }
        return list;
    }

    private static String title(Host host) {
        return host.getAlias() != null && !host.getAlias().isEmpty() ? host.getAlias() : host.getHost();
    }

    /** A group row zooms while a drag of hosts is over it; a drop moves the hosts into the group. */
    @SuppressWarnings("unchecked")
    private boolean onGroupDrag(ZoomableView zoomable, GroupDBModel group, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning false for a drag that does not carry a list means this row receives no
                // further events for that drag.
                return event.getLocalState() instanceof List;
            case DragEvent.ACTION_DRAG_ENTERED:
                zoomable.animateScale(ZoomableView.zoomedScale);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
            // Ended also resets the scale, so a row zoomed under a drop returns to normal size.
            case DragEvent.ACTION_DRAG_ENDED:
                zoomable.animateScale(ZoomableView.normalScale);
                return true;
            case DragEvent.ACTION_DROP:
                moveHosts((List<Host>) event.getLocalState(), group);
                return true;
            default:
                return true;
        }
    }

    /** Saves the hosts into the group as the host editor does, then lists them anew. */
    private void moveHosts(List<Host> hosts, GroupDBModel group) {
        SyncServiceHelper syncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        boolean changed = false;
        for (Host host : hosts) {
            // Changes the dragged Host object itself, which is the same object held in this
            // fragment's items.
            host.setGroup(group);
            try {
                // The |= keeps changed true once any host reports a change, so a single sync runs
                // for the whole batch.
                changed |= SAFactory.getInstance().createHostManager(syncServiceHelper)
                        .updateHost(host.getId(), host, null, null);
            } catch (HostSaveException e) {
                // A failed host is logged and the remaining hosts are still moved.
                Crashlytics.logException(e);
            }
        }
        if (changed) {
            syncServiceHelper.startFullSync();
        }
        // Detaching and reattaching recreates the view, so onCreateView reloads from the adapters
        // and the moved host appears under its new group.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    /** A scrolling column of tappable rows. */
    static View rows(Context context, List<String> titles, OnRowClickListener listener) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < titles.size(); i++) {
            // The column is passed only to supply layout params; with attach set to false, addView
            // below does the adding.
            TextView row = (TextView) LayoutInflater.from(context).inflate(R.layout.simple_list_item, column, false);
            row.setText(titles.get(i));
            // Copies the loop index into an effectively final local so the lambda can capture it.
            int position = i;
            row.setOnClickListener(v -> listener.onRowClick(position));
            column.addView(row);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(column);
        return scrollView;
    }

    private void showHostActions(Host host) {
        // Local hosts get the local editors and no chain button.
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
                // The chain is saved when the chain editor reports it, with the host's current
                // tags read back from the host for the update.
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
        // The editor replaces this list in content_frame; going back pops to a rebuilt list.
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
