/*
 * Editor screen for an existing host. It packs the connection into the fragment arguments through
 * the base editor helper and only supplies the edit title.
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

public class EditHostFragment extends HostEditorFragment {

    /**
     * Returns the Fragment type. The host is stored with withConnectionArgs, which the base editor
     * reads back.
     */
    public static Fragment newInstance(Connection host) {
        EditHostFragment fragment = new EditHostFragment();
        BaseEditorFragment.withConnectionArgs(fragment, host);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_host_menu_item;
    }
}
