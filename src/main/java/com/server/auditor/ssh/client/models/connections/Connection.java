/*
 * Base for everything that can be connected to: an address and alias, the SSH, Telnet and local
 * settings objects, and SFTP options. The kind is never stored but derived from which settings
 * objects are non-null, and getUri, equals and hashCode all build on that, so two connections are
 * equal when they reach the same target, whatever their id or alias. Objects cross Android
 * components as one serialized value in a Parcel, and cloneConnection reuses Java serialization,
 * so every field type must stay Serializable.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

/**
 * A target to connect to: its address, its SSH, Telnet or local settings and, when it is a saved
 * host, its id (-1 when not saved).
 */
public abstract class Connection implements Parcelable, Serializable {
    /**
     * Any negative id means unsaved: getHostId gives null for it.
     */
    protected long id = -1;
    protected String host;
    protected String alias;
    protected SshProperties sshProperties;
    protected TelnetProperties telnetProperties;
    protected LocalProperties localProperties;
    protected Boolean backspaceType;
    protected String sftpCommand;
    protected boolean sftpEdit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The saved host this connection belongs to, or null. */
    public Long getHostId() {
        // Example: id 0 gives 0, id -1 gives null.
        return id >= 0 ? id : null;
    }

    public String getHost() {
        return host;
    }

    public String getAlias() {
        return alias;
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return localProperties;
    }

    public Boolean getBackspaceType() {
        return backspaceType;
    }

    public String getSftpCommand() {
        return sftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        this.sftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return sftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        this.sftpEdit = sftpEdit;
    }

    /** The SSH settings, or empty ones that are not attached when the connection has none. */
    public SshProperties getSafeSshProperties() {
        // A fresh object on each call that is never stored, so writes to it are lost; use
        // getOrCreateSshPropertiesIfNotExist to keep them.
        return sshProperties != null ? sshProperties : new SshProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        if (sshProperties == null) {
            // Once set, getType reports ssh (or both_ssh_telnet) from then on.
            sshProperties = new SshProperties();
        }
        return sshProperties;
    }

    public void setConfig(ConnectionType type, ConnectionProperties properties) {
        // Only ssh, telnet and local assign a field; both_ssh_telnet and none change nothing. A
        // properties object of the wrong class throws ClassCastException.
        if (type == ConnectionType.ssh) {
            sshProperties = (SshProperties) properties;
        } else if (type == ConnectionType.telnet) {
            telnetProperties = (TelnetProperties) properties;
        } else if (type == ConnectionType.local) {
            localProperties = (LocalProperties) properties;
        }
    }

    public ConnectionType getType() {
        // Remote settings win: with SSH and local settings both set, this gives ssh, while
        // getHostType gives local.
        if (sshProperties != null) {
            return telnetProperties != null ? ConnectionType.both_ssh_telnet : ConnectionType.ssh;
        }
        if (telnetProperties != null) {
            return ConnectionType.telnet;
        }
        return localProperties != null ? ConnectionType.local : ConnectionType.none;
    }

    public HostType getHostType() {
        return localProperties != null ? HostType.local : HostType.remote;
    }

    /** ssh://user@host:port (telnet:// without SSH settings), always with a port; null for local. */
    public URI getUri() {
        if (getHostType() == HostType.local || host == null) {
            return null;
        }
        boolean ssh = sshProperties != null || telnetProperties == null;
        ConnectionRemoteProperties p = ssh ? sshProperties : telnetProperties;
        Integer port = p != null ? p.getPort() : null;
        try {
            return new URI(ssh ? "ssh" : "telnet", p != null ? p.getUser() : null, host,
                    port != null ? port : (ssh ? 22 : 23), null, null, null);
        } catch (URISyntaxException e) {
            // A host that can't form a valid URI gives null rather than an exception.
            return null;
        }
    }

    /** A deep copy. */
    public Connection cloneConnection() {
        try {
            // The round trip through a byte buffer yields an object of the same subclass that
            // shares no mutable state with this one; a non-serializable field raises an
            // IOException, rethrown as IllegalStateException.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(this);
            return (Connection) new ObjectInputStream(
                    new ByteArrayInputStream(out.toByteArray())).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same target: address, user, port, kind and local shell. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Connection)) {
            return false;
        }
        Connection c = (Connection) o;
        // Id, alias and terminal settings are ignored; local connections have a null URI, so they
        // compare by shell path.
        return getType() == c.getType() && Objects.equals(getUri(), c.getUri())
                && Objects.equals(localPath(), c.localPath());
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal connections hash alike.
        return Objects.hash(getType(), getUri(), localPath());
    }

    private String localPath() {
        return localProperties != null ? localProperties.getLocalPath() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return (Connection) in.readSerializable();
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
