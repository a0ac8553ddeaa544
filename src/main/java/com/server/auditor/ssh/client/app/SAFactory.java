package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.database.adapters.DbAdapter;
import com.server.auditor.ssh.client.database.adapters.HostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.AccountApi;
import com.server.auditor.ssh.client.utils.hosts.HostManager;

/**
 * The app's data services. The table adapters both read and write (writes are marked for sync),
 * so the "DB" and "API" names of one table give the same adapter.
 */
public class SAFactory {
    private static final SAFactory INSTANCE = new SAFactory();
    private final SyncServiceHelper syncServiceHelper = new SyncServiceHelper();
    private final AccountApi accountApi = new AccountApi();

    public static SAFactory getInstance() {
        return INSTANCE;
    }

    private static DatabaseProvider db() {
        return DatabaseProvider.getInstance();
    }

    public HostDBAdapter getHostDBAdapter() {
        return db().getHostDbAdapter();
    }

    public DbAdapter<GroupDBModel> getGroupDBAdapter() {
        return db().getGroupDbAdapter();
    }

    public DbAdapter<TagDBModel> getTagDBHelper() {
        return db().getTagDbAdapter();
    }

    public DbAdapter<TagDBModel> getTagDBModelHelper() {
        return db().getTagDbAdapter();
    }

    public DbAdapter<TagHostDBModel> getTagHostsHelper() {
        return db().getTagHostDbAdapter();
    }

    public DbAdapter<TagHostDBModel> getTagHostDBHelper() {
        return db().getTagHostDbAdapter();
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return db().getIdentityDbAdapter();
    }

    public IdentityDBAdapter getIdentityApiAdapter() {
        return db().getIdentityDbAdapter();
    }

    public SshKeyDBAdapter getStorageKeysHelper() {
        return db().getSshKeyDbAdapter();
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return syncServiceHelper;
    }

    public AccountApi authApi() {
        return accountApi;
    }

    public HostManager createHostManager(SyncServiceHelper syncServiceHelper) {
        return new HostManager(syncServiceHelper);
    }
}
