/*
 * Reads the SSH key table into SshKeyItem models; the key list shows every key whose row is not
 * marked deleted.
 */
package com.server.auditor.ssh.client.database.adapters;

import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;

import java.util.List;

public class SshKeyDBAdapter extends DbAdapter<SshKeyItem> {
    public SshKeyDBAdapter() {
        super(SAOpenHelper.SSH_KEYS, SshKeyItem::new);
    }

    public List<SshKeyItem> getStorageKeysItemListView() {
        return getItemListWhichNotDeleted();
    }
}
