/*
 * Editor screen for creating a host, using the shared host editor with the new-host title. An
 * optional group id is passed as "group_id".
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;

public class CreateHostFragment extends HostEditorFragment {

    /**
     * When id is null, no arguments are attached, so getArguments() stays null.
     */
    public static CreateHostFragment newInstance(Long id) {
        CreateHostFragment fragment = new CreateHostFragment();
        if (id != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", id);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.new_host_menu_item;
    }
}
