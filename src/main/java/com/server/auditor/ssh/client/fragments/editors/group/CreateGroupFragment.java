/*
 * Editor screen for creating a group, using the shared group editor with its own title. An
 * optional id is passed to the base editor under "group_id".
 */
package com.server.auditor.ssh.client.fragments.editors.group;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.GroupEditorFragment;

public class CreateGroupFragment extends GroupEditorFragment {

    @Override
    public int getTitleResId() {
        return R.string.create_new_group;
    }

    /**
     * With a null id no arguments bundle is set, so getArguments() stays null.
     */
    public static CreateGroupFragment newInstance(Long id) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        if (id != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", id);
            fragment.setArguments(args);
        }

        return fragment;
    }
}
