/*
 * onCreate copies a passed connection into the shared edit model. onViewInflated wires the
 * hostname row so that typed text and parsed URIs update the address and port. saveHost validates
 * the hostname, builds a Host from the form, and then creates it or updates it by id through the
 * host manager. Subclasses may override the validation, address and error hooks.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.exceptions.HostSaveException;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.hosts.HostManager;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

/**
 * The host form: the connection form plus the hostname. A host passed under "connection_bundle"
 * is edited (saved under its id), otherwise a new one is created; the hostname is required.
 */
public abstract class HostEditorFragment extends BaseEditorFragment {

    private HostnameEditorLayout hostnameLayout;
    /**
     * Kept apart from the model; it seeds the hostname row and then follows its edits.
     */
    private String hostAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Connection connection = getArguments() != null
                ? getArguments().getParcelable("connection_bundle") : null;
        if (connection != null) {
            editModel.id = connection.getId();
            editModel.alias = connection.getAlias();
            hostAddress = connection.getHost();
            editModel.sshProperties = connection.getSshProperties();
            editModel.telnetProperties = connection.getTelnetProperties();
            editModel.backspaceType = connection.getBackspaceType();
            editModel.tags = TagsEditorLayout.extractTags(connection);
            // Only a saved Host carries a group and a chain; other connection types leave them
            // null.
            if (connection instanceof Host) {
                editModel.group = ((Host) connection).getGroup();
                editModel.chainingHost = ((Host) connection).getChainingHost();
            }
        }
    }

    @Override
    protected void onViewInflated(View view) {
        aliasEditText.setText(editModel.alias);
        hostnameLayout = view.findViewById(R.id.hostname_editor_layout);
        hostnameLayout.setFragmentManager(getFragmentManager());
        hostnameLayout.setOnChainStateChangedListener((hasHostname, text) -> hostAddress = text);
        hostnameLayout.setOnUriParsed(connection -> {
            hostAddress = connection.getHost();
            // A parsed URI overwrites the port in the model's SSH settings, so sshProperties must
            // be non-null by this point.
            editModel.sshProperties.setPort(connection.getSafeSshProperties().getPort());
        });
        hostnameLayout.setHostname(hostAddress);
    }

    protected boolean isInputValid() {
        return hostnameLayout.validate();
    }

    protected String getHostAddress() {
        return hostnameLayout.getHostname();
    }

    protected void showErrorMessage(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void saveHost() {
        if (!isInputValid()) {
            return;
        }
        Host host = new Host(getHostAddress(), getAlias(), sshHelper.getProperties(),
                telnetHelper.getProperties(), null, getGroup(), isBackspaceEnabled());
        SyncServiceHelper syncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        HostManager hostManager = SAFactory.getInstance().createHostManager(syncServiceHelper);
        // The id stays -1 unless onCreate found a connection, so -1 means create.
        if (editModel.id == -1) {
            hostManager.createHost(host, editModel.chainingHost, tagsLayout.getTagsList());
        } else {
            // Set on the record so the update writes under the existing id.
            host.setId(editModel.id);
            try {
                if (hostManager.updateHost(editModel.id, host, editModel.chainingHost,
                        tagsLayout.getTagsList())) {
                    syncServiceHelper.startFullSync();
                }
            } catch (HostSaveException e) {
                // On failure the message is shown and the form stays open for another try.
                showErrorMessage(e.getMessage());
                return;
            }
        }
        // Reached after a create or a successful update.
        getFragmentManager().popBackStack();
    }
}
