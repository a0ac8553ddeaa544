/*
 * Local host editor for an existing connection. The connection is stored in the arguments under
 * "connection_bundle", and onCreate loads it into the edit model before the views are built.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.local.base.LocalConfigEditorFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

public class EditLocalHostFragment extends CreateNewLocalHostFragment {

    public static Fragment newInstance(Connection host) {
        EditLocalHostFragment fragment = new EditLocalHostFragment();
        LocalConfigEditorFragment.withConnectionArgs(fragment, host);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, which finds no "group_id" here and looks up group 0.
        // loadConnection then replaces that parent group with the connection's own group and sets
        // hostId so that saving updates.
        loadConnection(getArguments().getParcelable("connection_bundle"));
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_local;
    }
}
