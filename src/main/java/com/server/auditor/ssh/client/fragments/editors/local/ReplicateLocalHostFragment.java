/*
 * Local host editor that saves a copy of an existing connection as a new host. It loads the source
 * connection in onCreate, like the edit screen. Its saveHost always creates a host, together with
 * the chaining host, and never updates the source.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.fragments.editors.local.base.LocalConfigEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.platform.os.OsType;
import com.server.auditor.ssh.client.utils.hosts.HostManager;

public class ReplicateLocalHostFragment extends LocalConfigEditorFragment {

    public static Fragment newInstance(Connection host) {
        ReplicateLocalHostFragment fragment = new ReplicateLocalHostFragment();
        LocalConfigEditorFragment.withConnectionArgs(fragment, host);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built by newInstance. A fragment
        // created any other way fails here.
        loadConnection(getArguments().getParcelable("connection_bundle"));
    }

    @Override
    public boolean isReplicating() {
        return super.isReplicating();
    }

    @Override
    public int getTitleResId() {
        return R.string.change_and_connect_fragment;
    }

    @Override
    public void resetState() {

    }

    /**
     * Mirrors the base saveHost except that it never takes the update branch. Even though
     * loadConnection set editModel.hostId, a new record is created, and editModel.chainingHost is
     * passed on.
     */
    @Override
    public void saveHost() {
        if (!validateFields()) {
            return;
        }
        applyPath();

        // Both the address and the empty-alias fallback come from the local alias hint string.
        final Host host = new Host(getString(R.string.local_alias_hint),
                TextUtils.isEmpty(getAliasText()) ?
                        getString(R.string.local_alias_hint) : getAliasText(),
                null, null, editModel.localProperties, getParentGroup(), editModel.backspaceType);
        host.setOsModelType(OsType.android);

        final HostManager hostManager = SAFactory.getInstance().createHostManager(
                SAFactory.getInstance().getSyncServiceHelper());
        hostManager.createHost(host, editModel.chainingHost, tagsEditor.getTagsList());

        getFragmentManager().popBackStack();
    }

}
