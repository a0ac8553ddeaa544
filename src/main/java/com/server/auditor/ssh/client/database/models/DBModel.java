/*
 * Base of every table model: it holds the columns each table shares and leaves the table's own
 * columns to toValues(). The row constructor reads the shared columns. The no-argument one is for
 * models built in code, which start as STATUS_CREATED with no ids until an adapter inserts them.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A row of a synced table: its local id, the id the server gave it, and its sync status.
 */
public abstract class DBModel implements Serializable {
    /**
     * Sync states kept in the status column; the column default of 1 matches STATUS_CREATED.
     */
    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_CREATED = 1;
    public static final int STATUS_UPDATED = 2;
    public static final int STATUS_DELETED = 3;

    protected long idInDatabase;
    protected Long idOnServer;
    protected int status = STATUS_CREATED;
    protected String updatedAtTime;

    protected DBModel() {
    }

    protected DBModel(ContentValues v) {
        idInDatabase = v.getAsLong("_id");
        idOnServer = v.getAsLong("remote_id");
        status = v.getAsInteger("status");
        updatedAtTime = v.getAsString("updated_at");
    }

    /** The table's own columns (not id, remote id, status or time). */
    public abstract ContentValues toValues();

    public long getIdInDatabase() {
        return idInDatabase;
    }

    public void setIdInDatabase(long idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public Long getIdOnServer() {
        return idOnServer;
    }

    public void setIdOnServer(Long idOnServer) {
        this.idOnServer = idOnServer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUpdatedAtTime() {
        return updatedAtTime;
    }

    public void setUpdatedAtTime(String updatedAtTime) {
        this.updatedAtTime = updatedAtTime;
    }

    /**
     * Booleans are stored as 1 or 0 in INTEGER columns.
     */
    static int bool(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * A missing or NULL column reads as false; a stored 1 or 0 reads as true or false.
     */
    static boolean bool(ContentValues v, String key) {
        Boolean b = v.getAsBoolean(key);
        return b != null && b;
    }
}
