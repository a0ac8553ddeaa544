/*
 * Editor screen for an existing group, using the shared group editor with the edit title. The
 * group id travels in the arguments under KEY_GROUP.
 */
package com.server.auditor.ssh.client.fragments.editors.group;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.GroupEditorFragment;

public class EditGroupFragment extends GroupEditorFragment {

    private static final String KEY_GROUP = "edit_group_model_id";

    @Override
    public int getTitleResId() {
        return R.string.edit_group_fragment;
    }

    /**
     * id must be non-null: putLong takes a primitive long, so a null Long throws
     * NullPointerException when unboxed.
     */
    public static EditGroupFragment newInstance(Long id) {
        EditGroupFragment fragment = new EditGroupFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_GROUP, id);
        fragment.setArguments(args);
        return fragment;
    }

}
