/*
 * A row of the identities table, turned into the Identity the screens use by loading its SSH key
 * through the shared DataStore.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.models.Identity;

/** An identity row. Identities typed inside a host's settings are saved as not visible. */
public class IdentityDBModel extends DBModel {
    private String username;
    private String password;
    private String title;
    private boolean shared;
    private boolean visible;
    private Long sshKeyId;

    /**
     * A new identity starts not visible and with no key; toValues always writes visible, so the
     * column default of 1 never applies and setVisible(true) is needed for the identity to be
     * listed.
     */
    public IdentityDBModel(String username, String password, String title, boolean shared) {
        this.username = username;
        this.password = password;
        this.title = title;
        this.shared = shared;
    }

    public IdentityDBModel(ContentValues v) {
        super(v);
        username = v.getAsString("username");
        password = v.getAsString("password");
        title = v.getAsString("title");
        shared = bool(v, "shared");
        visible = bool(v, "visible");
        sshKeyId = v.getAsLong("ssh_key_id");
    }

    @Override
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("username", username);
        v.put("password", password);
        v.put("ssh_key_id", sshKeyId);
        v.put("visible", bool(visible));
        v.put("shared", bool(shared));
        return v;
    }

    /**
     * Takes a primitive, so a key link can be set here but never cleared to null.
     */
    public void setSshKeyId(long sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Identity convertToIdentity() {
        Identity identity = new Identity(username, password,
                DatabaseProvider.getInstance().getStore().loadKey(sshKeyId), visible);
        // An unsaved model has local id 0, which becomes a null Identity id; a saved id such as 7
        // stays 7.
        identity.setId(idInDatabase > 0 ? idInDatabase : null);
        identity.setTitle(title);
        identity.setShared(shared);
        return identity;
    }
}
