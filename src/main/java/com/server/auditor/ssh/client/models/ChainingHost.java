/*
 * Holds the ordered jump-host chain of one host, with an optional stored id, and moves between
 * Android components by writing the whole object as one Java-serialized value into a Parcel;
 * CREATOR reads it back the same way, so every field and each Host in the list must stay
 * Serializable.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The jump hosts of one host, in order: the first is connected to first. */
public class ChainingHost implements Parcelable, Serializable {
    private Long id;
    private List<Host> hostList;

    public ChainingHost() {
        this(null, new ArrayList<>());
    }

    public ChainingHost(Long id, List<Host> hostList) {
        this.id = id;
        this.hostList = hostList;
    }

    public Long getId() {
        return id;
    }

    public List<Host> getHostList() {
        return hostList;
    }

    public void setHostList(List<Host> hostList) {
        // Stores a copy, so later changes to the caller's list don't reach this chain; a null list
        // throws here.
        this.hostList = new ArrayList<>(hostList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<ChainingHost> CREATOR = new Creator<ChainingHost>() {
        @Override
        public ChainingHost createFromParcel(Parcel in) {
            return (ChainingHost) in.readSerializable();
        }

        @Override
        public ChainingHost[] newArray(int size) {
            return new ChainingHost[size];
        }
    };
}
