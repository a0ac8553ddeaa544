/*
 * Credentials with an optional id, title, username, password and SSH key; visible is fixed at
 * construction while shared can change later. It is Serializable because it travels inside
 * ConnectionRemoteProperties and Proxy when a Connection is written into a Parcel or deep-copied.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.keymanager.SshKeyItem;

import java.io.Serializable;

/** Credentials: a username with a password and/or an SSH key. Not visible = typed into a host. */
public class Identity implements Serializable {
    private Long id;
    private String title;
    private String username;
    private String password;
    private SshKeyItem sshKey;
    private boolean visible;
    private boolean shared;

    /**
     * Leaves visible and shared false and every other field null.
     */
    public Identity() {
    }

    /**
     * ConnectionRemoteProperties.getUser reads this username, so it becomes the user part of
     * Connection.getUri.
     */
    public Identity(String username, String password, SshKeyItem sshKey, boolean visible) {
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.visible = visible;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSshKey(SshKeyItem sshKey) {
        this.sshKey = sshKey;
    }

    public String getPassword() {
        return password;
    }

    public SshKeyItem getSshKey() {
        return sshKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
