/*
 * Wraps each DataStore save of a host or group in one SQLite transaction on the store's database:
 * begin, save, mark successful, and always end in finally, so a throw rolls back everything the
 * save wrote. createHost alone starts a full sync, and only after the transaction has ended and
 * the save returned normally. updateHost checks that the row exists before opening the
 * transaction, then reports the store's changed flag, which it resets just before its save.
 */
package com.server.auditor.ssh.client.utils.hosts;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.exceptions.HostSaveException;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import java.util.List;

/**
 * Saves hosts (and groups) with their settings, identities, proxies, chain and tags in one
 * transaction. Inline identities and proxies get rows of their own; listed identities are linked.
 */
public class HostManager {
    private final SyncServiceHelper syncServiceHelper;

    public HostManager(SyncServiceHelper syncServiceHelper) {
        this.syncServiceHelper = syncServiceHelper;
    }

    /** Saves the host as a new record and starts a sync; returns its id. */
    public long createHost(Host host, ChainingHost chainHosts, List<TagDBModel> tags) {
        DataStore store = DatabaseProvider.getInstance().getStore();
        SQLiteDatabase db = store.getDatabase();
        long id;
        db.beginTransaction();
        try {
            // A null id makes saveHost insert a new record; the id it returns is the one handed to
            // the caller.
            id = store.saveHost(null, host, chainHosts, tags);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs only after endTransaction, so the sync sees the committed host; an exception in the
        // save skips it.
        syncServiceHelper.startFullSync();
        return id;
    }

    /**
     * Saves the host over record hostId (a null chain or tag list is kept as stored). Returns
     * whether anything really changed.
     */
    public boolean updateHost(long hostId, Host host, ChainingHost chainHosts, List<TagDBModel> tags)
            throws HostSaveException {
        DataStore store = DatabaseProvider.getInstance().getStore();
        SQLiteDatabase db = store.getDatabase();
        // A missing row fails at once with a HostSaveException that has no cause, before any
        // transaction is opened.
        if (store.row(SAOpenHelper.HOSTS, hostId) == null) {
            throw new HostSaveException("No host " + hostId, null);
        }
        db.beginTransaction();
        try {
            // Clearing the flag right before the save makes isChanged below reflect this save
            // alone.
            store.resetChanged();
            store.saveHost(hostId, host, chainHosts, tags);
            db.setTransactionSuccessful();
            return store.isChanged();
        } catch (SQLException e) {
            // Only SQLException is wrapped here; the finally still ends the transaction, which
            // rolls it back since it was never marked successful.
            throw new HostSaveException("Host " + hostId + " not saved", e);
        } finally {
            db.endTransaction();
        }
    }

    /** Saves a group with its default settings (new when it has no id yet); returns its id. */
    public long saveGroup(GroupDBModel group, SshProperties ssh, TelnetProperties telnet) {
        DataStore store = DatabaseProvider.getInstance().getStore();
        SQLiteDatabase db = store.getDatabase();
        db.beginTransaction();
        try {
            long id = store.saveGroup(group, ssh, telnet);
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }
}
