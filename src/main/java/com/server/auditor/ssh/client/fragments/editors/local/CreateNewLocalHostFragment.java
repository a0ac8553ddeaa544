/*
 * Editor screen for creating a local terminal host. It only adds a factory that records an
 * optional parent group id and supplies the create title.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.local.base.LocalConfigEditorFragment;

public class CreateNewLocalHostFragment extends LocalConfigEditorFragment {

    /**
     * Without a groupId no arguments are set, so the base onCreate skips the group lookup.
     */
    public static CreateNewLocalHostFragment newInstance(Long groupId) {
        CreateNewLocalHostFragment fragment = new CreateNewLocalHostFragment();
        if (groupId != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", groupId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.create_new_local;
    }
}
