/*
 * Holds one key's label, private and public key text, passphrase and shared flag, and maps them to
 * and from ContentValues under the same column names, so a row read back restores what toValues
 * wrote.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.ContentValues;

import com.server.auditor.ssh.client.database.models.DBModel;

/** A stored SSH key. */
public class SshKeyItem extends DBModel {
    private String label;
    private String privateKey;
    private String publicKey;
    private String passphrase;
    /**
     * False for keys built from fields; only a stored row can set it.
     */
    private boolean shared;

    public SshKeyItem(String label, String privateKey, String publicKey, String passphrase) {
        this.label = label;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.passphrase = passphrase;
    }

    public SshKeyItem(ContentValues v) {
        super(v);
        label = v.getAsString("label");
        privateKey = v.getAsString("private_key");
        publicKey = v.getAsString("public_key");
        passphrase = v.getAsString("passphrase");
        Boolean s = v.getAsBoolean("shared");
        // A missing or null shared value reads as false.
        shared = s != null && s;
    }

    @Override
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("label", label);
        v.put("private_key", privateKey);
        v.put("public_key", publicKey);
        v.put("passphrase", passphrase);
        // Stored as 1 or 0 rather than as a boolean.
        v.put("shared", shared ? 1 : 0);
        return v;
    }

    public String getLabel() {
        return label;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public boolean isShared() {
        return shared;
    }
}
