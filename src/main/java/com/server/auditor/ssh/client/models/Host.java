/*
 * A saved host: the Connection fields plus its group, OS type, jump-host chain, use count and
 * update stamp. The constructors fill the inherited fields directly and never touch id, which
 * keeps Connection's -1 until setId is called, so getHostId stays null until then. Type and URI
 * come from Connection, which reads which properties objects are non-null.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.platform.os.OsType;

/** A saved host (or one about to be saved). */
public class Host extends Connection {
    private GroupDBModel group;
    private OsType osModelType;
    private ChainingHost chainingHost;
    private int useCounter;
    private String updatedAt;

    public Host(String host, String alias, LocalProperties localProperties) {
        // With SSH and Telnet null, getType gives local and getUri gives null.
        this(host, alias, null, null, localProperties, null, null);
    }

    public Host(String host, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, LocalProperties localProperties,
                GroupDBModel group, Boolean backspaceType) {
        this.host = host;
        this.alias = alias;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.localProperties = localProperties;
        this.group = group;
        // Null leaves the backspace kind unset, as the short constructor does.
        this.backspaceType = backspaceType;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public OsType getOsModelType() {
        return osModelType;
    }

    public void setOsModelType(OsType osModelType) {
        this.osModelType = osModelType;
    }

    public ChainingHost getChainingHost() {
        return chainingHost;
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
    }

    public int getUseCounter() {
        return useCounter;
    }

    public void setUseCounter(int useCounter) {
        this.useCounter = useCounter;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Never null: a host with no address gives an empty string.
     */
    public String getReadableHostname() {
        return host != null ? host : "";
    }
}
