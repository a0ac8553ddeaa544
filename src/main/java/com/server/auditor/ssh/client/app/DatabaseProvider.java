package com.server.auditor.ssh.client.app;

import android.content.Context;

import com.server.auditor.ssh.client.database.DataStore;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.database.adapters.DbAdapter;
import com.server.auditor.ssh.client.database.adapters.HostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

/** Opens the app's database and hands out its table adapters. */
public class DatabaseProvider {
    private static DatabaseProvider instance;

    private final Context context;
    private final DataStore store;
    private final HostDBAdapter hostDbAdapter = new HostDBAdapter();
    private final DbAdapter<GroupDBModel> groupDbAdapter =
            new DbAdapter<>(SAOpenHelper.GROUPS, GroupDBModel::new);
    private final DbAdapter<TagDBModel> tagDbAdapter =
            new DbAdapter<>(SAOpenHelper.TAGS, TagDBModel::new);
    private final DbAdapter<TagHostDBModel> tagHostDbAdapter =
            new DbAdapter<>(SAOpenHelper.TAG_HOSTS, TagHostDBModel::new);
    private final IdentityDBAdapter identityDbAdapter = new IdentityDBAdapter();
    private final SshKeyDBAdapter sshKeyDbAdapter = new SshKeyDBAdapter();
    private final DbAdapter<HistoryDBModel> usedHostDbAdapter =
            new DbAdapter<>(SAOpenHelper.HISTORY, HistoryDBModel::new);

    private DatabaseProvider(Context context) {
        this.context = context;
        store = new DataStore(new SAOpenHelper(context).getWritableDatabase());
    }

    public static synchronized DatabaseProvider getInstance() {
        Context context = TermiusApplication.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new DatabaseProvider(context);
        }
        return instance;
    }

    public DataStore getStore() {
        return store;
    }

    public HostDBAdapter getHostDbAdapter() {
        return hostDbAdapter;
    }

    public DbAdapter<GroupDBModel> getGroupDbAdapter() {
        return groupDbAdapter;
    }

    public DbAdapter<TagDBModel> getTagDbAdapter() {
        return tagDbAdapter;
    }

    public DbAdapter<TagHostDBModel> getTagHostDbAdapter() {
        return tagHostDbAdapter;
    }

    public IdentityDBAdapter getIdentityDbAdapter() {
        return identityDbAdapter;
    }

    public SshKeyDBAdapter getSshKeyDbAdapter() {
        return sshKeyDbAdapter;
    }

    /** The connection history. */
    public DbAdapter<HistoryDBModel> getUsedHostDbAdapter() {
        return usedHostDbAdapter;
    }
}
