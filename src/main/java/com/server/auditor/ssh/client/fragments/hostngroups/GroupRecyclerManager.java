package com.server.auditor.ssh.client.fragments.hostngroups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.callbacks.EditorCallback;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The group chooser: the saved groups as a tree, the selected one checked. The current group
 * (the one being edited) and its subgroups are left out, so no group becomes its own ancestor.
 */
public class GroupRecyclerManager extends Fragment implements EditorCallback {

    public interface OnGroupSelectedListener {
        void onGroupSelected(GroupDBModel group);
    }

    private OnGroupSelectedListener listener;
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
        args.putBoolean("hide_shared", hideShared);
        GroupRecyclerManager fragment = new GroupRecyclerManager();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        groups.clear();
        titles.clear();
        addSubgroups(SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted(), null, "");
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, titles));
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getIdInDatabase() == getArguments().getLong("selected_group_id")) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener((parent, view, position, id) -> listener.onGroupSelected(groups.get(position)));
        return list;
    }

    private void addSubgroups(List<GroupDBModel> all, Long parentId, String indent) {
        for (GroupDBModel group : all) {
            if (Objects.equals(group.getParentGroupId(), parentId)
                    && group.getIdInDatabase() != getArguments().getLong("current_group_id")
                    && !(group.isShared() && getArguments().getBoolean("hide_shared"))) {
                groups.add(group);
                titles.add(indent + group.getTitle());
                addSubgroups(all, group.getIdInDatabase(), indent + "    ");
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.select_group;
    }
}
