/*
 * Builds the chooser each time the view is created. onCreateView walks the stored groups depth
 * first from the top level, filling parallel group and title lists so that a tapped row position
 * picks the matching group for the listener. The arguments carry -1 for a missing current or
 * selected id.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The group chooser: the saved groups as a tree, the selected one ticked. The current group (the
 * one being edited) and its subgroups are left out, so no group becomes its own ancestor. Groups
 * carry no shared flag that can be read, so hideShared leaves the list as it is.
 */
public class GroupRecyclerManager extends Fragment implements EditorCallback {

    public interface OnGroupSelectedListener {
        void onGroupSelected(GroupDBModel group);
    }

    private OnGroupSelectedListener listener;
    /**
     * groups and titles always have the same length and order: row i shows titles[i] and picks
     * groups[i].
     */
    private final List<GroupDBModel> groups = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public static GroupRecyclerManager newInstance(Long selectedGroupId, boolean hideShared) {
        return newInstance(null, selectedGroupId, hideShared);
    }

    public static GroupRecyclerManager newInstance(Long currentGroupId, Long selectedGroupId,
                                                   boolean hideShared) {
        Bundle args = new Bundle();
        args.putLong("current_group_id", currentGroupId != null ? currentGroupId : -1);
        args.putLong("selected_group_id", selectedGroupId != null ? selectedGroupId : -1);
        GroupRecyclerManager fragment = new GroupRecyclerManager();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared first because onCreateView runs again whenever the view is recreated, which
        // would otherwise list every group twice.
        groups.clear();
        titles.clear();
        addSubgroups(SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted(), null, "");
        return HostsAndGroupsFragment.rows(getActivity(), titles,
                position -> listener.onGroupSelected(groups.get(position)));
    }

    private void addSubgroups(List<GroupDBModel> all, Long parentId, String indent) {
        Bundle args = getArguments();
        for (GroupDBModel group : all) {
            // Skipping the current group also skips its whole subtree, because the recursion only
            // descends from groups that were added.
            if (Objects.equals(group.getParentGroupId(), parentId)
                    && group.getIdInDatabase() != args.getLong("current_group_id")) {
                groups.add(group);
                boolean selected = group.getIdInDatabase() == args.getLong("selected_group_id");
                // Each level adds four spaces before the title, and the selected group gets a tick
                // prefix.
                titles.add(indent + (selected ? "\u2713 " : "") + group.getTitle());
                // Scans the full list once per added group, so the cost grows with the square of
                // the group count.
                addSubgroups(all, group.getIdInDatabase(), indent + "    ");
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.select_group;
    }
}
