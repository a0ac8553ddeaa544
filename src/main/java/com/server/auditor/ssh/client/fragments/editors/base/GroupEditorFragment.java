/*
 * Fills the shared edit model from the stored group in onCreate and hides the host-only rows once
 * the form is inflated. On save it builds a group record from the form and hands it, with the SSH
 * and Telnet settings, to the host manager. Editing keeps the group's id and config ids so the
 * save writes over the same rows, while creating leaves them unset. Every save also starts a full
 * sync and closes the form.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/**
 * The group form: title, parent group and the default SSH and Telnet settings of its hosts. A
 * group id under "edit_group_model_id" is edited; otherwise a group is created under the group
 * given as "group_id". The edited group is left out of the parent choices.
 */
public abstract class GroupEditorFragment extends BaseEditorFragment {

    /**
     * Null when creating; set only when the arguments carry an edit id.
     */
    private GroupDBModel editedGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("edit_group_model_id")) {
            editedGroup = SAFactory.getInstance().getGroupDBAdapter()
                    .getItemByLocalId(getArguments().getLong("edit_group_model_id"));
            editModel.id = editedGroup.getIdInDatabase();
            editModel.alias = editedGroup.getTitle();
            DataStore store = DatabaseProvider.getInstance().getStore();
            // The stored parent group becomes the preselected group choice in the form.
            editModel.group = store.loadGroup(editedGroup.getParentGroupId());
            editModel.sshProperties = (SshProperties) store.loadProperties(SAOpenHelper.SSH_CONFIGS,
                    editedGroup.getSshConfigId());
            editModel.telnetProperties = (TelnetProperties) store.loadProperties(
                    SAOpenHelper.TELNET_CONFIGS, editedGroup.getTelnetConfigId());
        }
    }

    @Override
    protected void onViewInflated(View view) {
        view.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        view.findViewById(R.id.chain_text_view).setVisibility(View.GONE);
        tagsLayout.setVisibility(View.GONE);
        backspaceLayout.setVisibility(View.GONE);
        aliasEditText.setHint(R.string.group_title_hint);
        aliasEditText.setText(editModel.alias);
        if (editedGroup != null) {
            // Marks the edited group as the current one for the parent picker.
            parentGroupLayout.setCurrentGroupId(editedGroup.getIdInDatabase());
        }
    }

    @Override
    public void saveHost() {
        // The title is trimmed before the empty check, so a title of only spaces fails; the save
        // then stops with the field marked as required.
        if (!new FieldValidator(aliasEditText).validate(R.string.required_field,
                title -> !TextUtils.isEmpty(title.trim()))) {
            return;
        }
        // With no group chosen the parent id is null, giving a top-level group.
        GroupDBModel group = new GroupDBModel(getAlias().trim(),
                getGroup() != null ? getGroup().getIdInDatabase() : null);
        if (editedGroup != null) {
            group.setIdInDatabase(editedGroup.getIdInDatabase());
            // Copies the stored config ids, so the record keeps pointing at the same settings
            // rows.
            group.setConfigIds(editedGroup.getSshConfigId(), editedGroup.getTelnetConfigId());
        }
        SyncServiceHelper syncServiceHelper = SAFactory.getInstance().getSyncServiceHelper();
        SAFactory.getInstance().createHostManager(syncServiceHelper)
                .saveGroup(group, sshHelper.getProperties(), telnetHelper.getProperties());
        // A sync starts after every save, even when nothing changed.
        syncServiceHelper.startFullSync();
        getFragmentManager().popBackStack();
    }
}
