/*
 * Lets the user choose, show and clear the parent group of the item being edited. init inflates
 * the layout, loads every non-deleted group from the database and enables the control only when at
 * least one group exists. Choosing from the group picker and detaching both end in setParentGroup.
 * setParentGroup renders the ancestor chain, stores the group in the EditModel and notifies the
 * ssh and telnet helpers and the applied listener. setHostEditModel must come before
 * setParentGroup or before opening the picker, and setListeners supplies the fragment manager the
 * picker needs.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.EditModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupRecyclerManager;
import com.server.auditor.ssh.client.events.editor.helpers.GroupSelectionListener;
import com.server.auditor.ssh.client.events.editor.helpers.GroupChangeListener;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {

    private LinearLayout root;
    private ImageButton chooserButton;
    private ImageButton detachButton;
    private TextView groupTextView;

    /**
     * Loaded once in init; the chain display looks up parents only in this list, so groups added
     * later are not found.
     */
    private List<GroupDBModel> groups;
    private Context context;
    private FragmentManager fragmentManager;
    private GroupSelectionListener sshHelper;
    private GroupChangeListener telnetHelper;

    private EditModel hostEditModel;
    private OnGroupAppliedListener groupAppliedListener;
    /**
     * When set, it is passed to the picker together with the selection; when null, the picker is
     * built without it.
     */
    private Long currentGroupId = null;
    /**
     * Defaults to true and is forwarded to the picker.
     */
    private boolean hideShared = true;


    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        this.root = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.parent_group_item_layout, this);
        chooserButton = root.findViewById(R.id.group_chooser_image_button);
        detachButton = root.findViewById(R.id.detach_group_button);
        groupTextView = root.findViewById(R.id.group_text_view);
        groups = SAFactory.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        // Calls the override below, which needs the views looked up just above.
        setEnabled(groups.size() > 0);
    }

    public void setCurrentGroupId(Long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling sets the active colours and attaches all four click listeners; disabling sets
        // the inactive colours and removes them.
        if (enabled) {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_text_color));

            // Theme id 0 selects the blue button; any other id selects green.
            if (AppSettings.getInstance().getThemeId() == 0) {
                chooserButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chooserButton.setBackgroundResource(R.drawable.circle_btn_green);
            }
            root.setOnClickListener(v -> openGroupChooser());
            chooserButton.setOnClickListener(v -> openGroupChooser());
            detachButton.setOnClickListener(v -> clearParentGroup());
            groupTextView.setOnClickListener(v -> openGroupChooser());
        } else {
            groupTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.label_like_hint_inactive_text_color));
            chooserButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            root.setOnClickListener(null);
            chooserButton.setOnClickListener(null);
            detachButton.setOnClickListener(null);
            groupTextView.setOnClickListener(null);
        }
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setHostEditModel(EditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener groupAppliedListener) {
        this.groupAppliedListener = groupAppliedListener;
    }

    public void setParentGroup(GroupDBModel group) {
        if (groupTextView != null) {
            // The group is kept as the text view's tag as well as in the edit model.
            groupTextView.setTag(group);
            if (group == null) {
                groupTextView.setText("");
                chooserButton.setVisibility(VISIBLE);
                detachButton.setVisibility(GONE);
            } else {
                List<GroupDBModel> groupChain = new ArrayList<>();
                // For example, C under B under A gives the chain A, B, C, and the text shows the
                // three titles in that order joined by a spaced arrow character.
                collectGroupChain(group, groupChain);
                StringBuffer sb = new StringBuffer();
                for (GroupDBModel chainGroup : groupChain) {
                    if (sb.length() != 0) {
                        sb.append(" " + '\u276F' + " ");
                    }
                    sb.append(chainGroup.getTitle());
                }
                groupTextView.setText(sb);

                // Saved groups, with an id above 0, use the theme's clickable title colour; others
                // use the hint colour.
                if (group.getIdInDatabase() > 0) {
                    TypedArray ta = groupTextView.getContext()
                            .obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
                    int color = ta.getInt(0, 0);
                    ta.recycle();
                    groupTextView.setTextColor(color);
                } else {
                    groupTextView.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }
                // With a group set, only the detach button shows; with none, only the chooser
                // shows.
                chooserButton.setVisibility(GONE);
                detachButton.setVisibility(VISIBLE);
            }
        }
        // Both edit model fields get the same group, null included.
        hostEditModel.parentGroup = hostEditModel.group = group;

        // The helpers are notified only when both have been supplied through setListeners.
        if (context != null && sshHelper != null && telnetHelper != null) {
            sshHelper.onGroupSelected(group);
            telnetHelper.onGroupChanged(group);
        }

        if (groupAppliedListener != null) {
            groupAppliedListener.onGroupApplied(group);
        }
    }

    private void openGroupChooser() {
        Long selectedGroupId = null;
        // A parent with id 0 counts as no selection, so the picker opens with nothing selected.
        if (hostEditModel.parentGroup != null && hostEditModel.parentGroup.getIdInDatabase() != 0L) {
            selectedGroupId = hostEditModel.parentGroup.getIdInDatabase();
        }
        GroupRecyclerManager groupManagerFragment;
        if (currentGroupId != null) {
            groupManagerFragment = GroupRecyclerManager.newInstance(currentGroupId, selectedGroupId, hideShared);
        } else {
            groupManagerFragment = GroupRecyclerManager.newInstance(selectedGroupId, hideShared);
        }
        // After applying the pick, popping the back stack returns to the editor.
        groupManagerFragment.setOnGroupSelectedListener(model -> {
            setParentGroup(model);
            fragmentManager.popBackStack();
        });

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, groupManagerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setListeners(FragmentManager fragmentManager, GroupSelectionListener sshHelper,
                             GroupChangeListener telnetHelper) {
        this.fragmentManager = fragmentManager;
        this.sshHelper = sshHelper;
        this.telnetHelper = telnetHelper;
    }

    private void collectGroupChain(GroupDBModel childGroup, List<GroupDBModel> chain) {
        // Each group is prepended before recursing into its parent, so the list runs from the
        // topmost ancestor found down to the given group. A parent id missing from the snapshot
        // ends the chain there.
        if (this.groups == null || childGroup == null) {
            return;
        }
        chain.add(0, childGroup);
        for (GroupDBModel group : this.groups) {
            if (childGroup.getParentGroupId() != null && group.getIdInDatabase() == childGroup.getParentGroupId()) {
                collectGroupChain(group, chain);
            }
        }
    }

    private void clearParentGroup() {
        setParentGroup(null);
    }

    public interface OnGroupAppliedListener {
        void onGroupApplied(GroupDBModel group);
    }

}
