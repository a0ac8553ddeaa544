/*
 * Records one connection as a row of the history table; the fields are final, so an entry never
 * changes after it is built and is only written or read back.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/** One connection made: to a saved host (host id) or to an address typed in. */
public class HistoryDBModel extends DBModel {
    public final Long hostId;
    public final String address;
    public final String title;
    public final String type;
    /**
     * Boxed so that a missing port is kept as NULL rather than 0.
     */
    public final Integer port;
    public final String username;
    public final String localPath;

    /** type: a ConnectionType name; localPath: the shell of a local connection. */
    public HistoryDBModel(Long hostId, String address, String title, String type, Integer port,
                          String username, String localPath) {
        this.hostId = hostId;
        this.address = address;
        this.title = title;
        this.type = type;
        this.port = port;
        this.username = username;
        this.localPath = localPath;
    }

    /**
     * Reads every column back by name; a NULL column gives null, hostId and port included.
     */
    public HistoryDBModel(ContentValues v) {
        super(v);
        hostId = v.getAsLong("host_id");
        address = v.getAsString("address");
        title = v.getAsString("title");
        type = v.getAsString("type");
        port = v.getAsInteger("port");
        username = v.getAsString("username");
        localPath = v.getAsString("local_path");
    }

    @Override
    public ContentValues toValues() {
        // Writes the same seven columns the row constructor reads, so an entry written and read
        // back has equal values.
        ContentValues v = new ContentValues();
        v.put("host_id", hostId);
        v.put("address", address);
        v.put("title", title);
        v.put("type", type);
        v.put("port", port);
        v.put("username", username);
        v.put("local_path", localPath);
        return v;
    }
}
