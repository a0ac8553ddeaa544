/*
 * A proxy to reach an SSH host through: type, host and port are fixed at construction, while id
 * and identity can be set later. Like Connection, it passes through a Parcel as one serialized
 * value, and it rides inside SshProperties when a connection is serialized or deep-copied, so
 * Identity must stay Serializable.
 */
package com.server.auditor.ssh.client.models.proxy;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.Identity;

import java.io.Serializable;

public class Proxy implements Parcelable, Serializable {
    private Long id;
    private final ProxyType type;
    private final String host;
    /**
     * An int, so it always holds a value; nothing marks the port as unset here.
     */
    private final int port;
    private Identity identity;

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.identity = identity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProxyType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            return (Proxy) in.readSerializable();
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
