/*
 * Host editor that saves its content as a new host instead of updating the one it was opened with.
 * It validates the form and clears stored ids on the SSH identity, proxy and proxy identity. It
 * then builds a Host from the editor fields and passes it with the tags and chaining host to
 * HostDuplicator. On success it pops the back stack; on error it shows a message and keeps the
 * screen open.
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.hosts.ErrorCallback;
import com.server.auditor.ssh.client.utils.hosts.HostDuplicator;
import com.server.auditor.ssh.client.utils.hosts.HostManager;
import com.server.auditor.ssh.client.utils.hosts.SuccessCallback;

import java.util.List;

public class ReplicateHostFragment extends HostEditorFragment {

    @Override
    public int getTitleResId() {
        return R.string.duplicate;
    }

    public static Fragment newInstance(Connection host) {
        ReplicateHostFragment fragment = new ReplicateHostFragment();
        BaseEditorFragment.withConnectionArgs(fragment, host);
        return fragment;
    }

    /**
     * Does nothing when validation fails. Otherwise the duplication result arrives through the two
     * callbacks built below, not as a return value.
     */
    @Override
    public void saveHost() {
        if (!isInputValid()) {
            return;
        }

        // This is the same properties object the SSH helper holds, so the id clearing below acts
        // on the editor's model.
        SshProperties sshProperties = sshHelper.getProperties();

        // Clear stored ids so the copy gets its own identity and proxy records
        if (sshProperties != null) {
            if (sshProperties.getIdentity() != null) {
                sshProperties.getIdentity().setId(null);
            }
            if (sshProperties.getProxy() != null) {
                sshProperties.getProxy().setId(null);
                if (sshProperties.getProxy().getIdentity() != null) {
                    sshProperties.getProxy().getIdentity().setId(null);
                }
            }
        }

        TelnetProperties telnetProperties = telnetHelper.getProperties();
        // The fifth constructor argument, the local properties, is null because this copy is an
        // SSH or Telnet host.
        Host host = new Host(getHostAddress(), getAlias(), sshProperties, telnetProperties, null,
                getGroup(), isBackspaceEnabled());
        SyncServiceHelper syncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        HostManager hostManager = SAFactory.getInstance().createHostManager(syncServiceHelper);
        List<TagDBModel> tags = tagsLayout.getTagsList();
        // A null fragment manager, for example when the fragment is already detached, skips the
        // pop without failing.
        SuccessCallback success = result -> {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        };
        // A null cause falls back to a fixed text, so the user always sees some message.
        ErrorCallback error = cause -> {
            if (cause != null) {
                showErrorMessage(cause.getMessage());
            } else {
                showErrorMessage("Something went wrong with duplicating host.");
            }
        };

        // editModel.chainingHost is passed on as is, so the copy keeps the source's chaining
        // setting.
        HostDuplicator.duplicate(hostManager, host, editModel.chainingHost, tags, success, error);
    }
}
