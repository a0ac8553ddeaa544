package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.DBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.platform.os.OsType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import static com.server.auditor.ssh.client.database.SAOpenHelper.*;

/**
 * Reads and writes rows and turns them into the app's models. Every write marks the row for
 * sync; {@link #isChanged()} tells whether a write since {@link #resetChanged()} changed a row.
 */
public class DataStore {
    private final SQLiteDatabase db;
    private boolean changed;

    public DataStore(SQLiteDatabase db) {
        this.db = db;
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void resetChanged() {
        changed = false;
    }

    public boolean isChanged() {
        return changed;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public List<ContentValues> rows(String table, String where, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = db.query(table, null, where, args, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    /** The row unless it is missing or deleted. */
    public ContentValues row(String table, Long id) {
        List<ContentValues> rows = id == null ? new ArrayList<>()
                : rows(table, "_id = ? AND status != ?", String.valueOf(id),
                String.valueOf(DBModel.STATUS_DELETED));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long insert(String table, ContentValues values) {
        ContentValues v = new ContentValues(values);
        v.put("status", DBModel.STATUS_CREATED);
        v.put("updated_at", now());
        changed = true;
        return db.insertOrThrow(table, null, v);
    }

    /**
     * Inserts when there is no such row, else updates it if a value differs (or it was deleted).
     * Returns the row's id.
     */
    public long write(String table, Long id, ContentValues values) {
        List<ContentValues> old = id == null || id <= 0 ? new ArrayList<>()
                : rows(table, "_id = ?", String.valueOf(id));
        if (old.isEmpty()) {
            return insert(table, values);
        }
        ContentValues row = old.get(0);
        int status = row.getAsInteger("status");
        boolean differs = status == DBModel.STATUS_DELETED;
        for (String key : values.keySet()) {
            Object value = values.get(key);
            differs |= !Objects.equals(value == null ? null : value.toString(), row.getAsString(key));
        }
        if (differs) {
            ContentValues v = new ContentValues(values);
            v.put("status", status == DBModel.STATUS_CREATED ? status : DBModel.STATUS_UPDATED);
            v.put("updated_at", now());
            db.update(table, v, "_id = ?", new String[]{String.valueOf(id)});
            changed = true;
        }
        return id;
    }

    /** Removes a row the server never got; marks one it has as deleted, for the next sync. */
    public void delete(String table, Long id) {
        ContentValues old = row(table, id);
        if (old == null) {
            return;
        }
        String[] args = {String.valueOf(id)};
        if (old.getAsString("remote_id") == null) {
            db.delete(table, "_id = ?", args);
        } else {
            ContentValues v = new ContentValues();
            v.put("status", DBModel.STATUS_DELETED);
            v.put("updated_at", now());
            db.update(table, v, "_id = ?", args);
        }
        changed = true;
    }

    /** Marks a sent row synced unless it changed since it was read; drops it if deleted. */
    public void markSynced(String table, ContentValues sent, Long remoteId) {
        String[] args = {sent.getAsString("_id"), String.valueOf(sent.getAsString("updated_at"))};
        if (sent.getAsInteger("status") == DBModel.STATUS_DELETED) {
            db.delete(table, "_id = ? AND IFNULL(updated_at, 'null') = ? AND status = ?",
                    new String[]{args[0], args[1], String.valueOf(DBModel.STATUS_DELETED)});
        } else {
            ContentValues v = new ContentValues();
            v.put("status", DBModel.STATUS_SYNCED);
            v.put("remote_id", remoteId);
            db.update(table, v, "_id = ? AND IFNULL(updated_at, 'null') = ?", args);
        }
    }

    public long countUnsynced() {
        long count = 0;
        for (String[] table : TABLES) {
            count += DatabaseUtils.queryNumEntries(db, table[0], "status != ?",
                    new String[]{String.valueOf(DBModel.STATUS_SYNCED)});
        }
        return count;
    }

    // Saving

    /** Saves a host with its settings, chain and tags; a null chain or tag list is left as is. */
    public long saveHost(Long hostId, Host host, ChainingHost chain, List<TagDBModel> tags) {
        boolean fresh = hostId == null;
        ContentValues old = fresh ? new ContentValues() : row(HOSTS, hostId);
        ContentValues v = new ContentValues();
        v.put("address", host.getHost());
        v.put("title", host.getAlias());
        GroupDBModel group = host.getGroup();
        v.put("group_id", group != null && group.getIdInDatabase() > 0 ? group.getIdInDatabase() : null);
        v.put("ssh_config_id", saveProperties(SSH_CONFIGS, old.getAsLong("ssh_config_id"),
                host.getSshProperties(), fresh));
        v.put("telnet_config_id", saveProperties(TELNET_CONFIGS, old.getAsLong("telnet_config_id"),
                host.getTelnetProperties(), fresh));
        v.put("local_config_id", saveProperties(LOCAL_CONFIGS, old.getAsLong("local_config_id"),
                host.getLocalProperties(), fresh));
        v.put("backspace", host.getBackspaceType() == null ? null : host.getBackspaceType() ? 1 : 0);
        v.put("os_name", host.getOsModelType() == null ? null : host.getOsModelType().name());
        long id = write(HOSTS, hostId, v);
        if (chain != null) {
            saveChain(id, chain);
        }
        if (tags != null) {
            saveTags(id, tags);
        }
        return id;
    }

    /** Counts one more session started on the saved host. */
    public void countUse(long hostId) {
        ContentValues old = row(HOSTS, hostId);
        if (old != null) {
            ContentValues v = new ContentValues();
            v.put("use_counter", old.getAsInteger("use_counter") + 1);
            write(HOSTS, hostId, v);
        }
    }

    public long saveGroup(GroupDBModel group, SshProperties ssh, TelnetProperties telnet) {
        boolean fresh = group.getIdInDatabase() <= 0;
        group.setConfigIds(saveProperties(SSH_CONFIGS, group.getSshConfigId(), ssh, fresh),
                saveProperties(TELNET_CONFIGS, group.getTelnetConfigId(), telnet, fresh));
        group.setIdInDatabase(write(GROUPS, fresh ? null : group.getIdInDatabase(), group.toValues()));
        return group.getIdInDatabase();
    }

    /** Saves settings as a new row (fresh) or over the row id; null settings drop the row. */
    private Long saveProperties(String table, Long id, ConnectionProperties p, boolean fresh) {
        if (p == null) {
            if (!fresh) {
                delete(table, id);
            }
            return null;
        }
        ContentValues v = new ContentValues();
        v.put("charset", p.getCharset());
        v.put("color_scheme", p.getColorScheme());
        v.put("font_size", p.getFontSize());
        v.put("startup_snippet_id", saveSnippet(p.getStartupSnippet()));
        if (p instanceof ConnectionRemoteProperties) {
            v.put("port", ((ConnectionRemoteProperties) p).getPort());
            v.put("identity_id", saveIdentity(((ConnectionRemoteProperties) p).getIdentity(), fresh));
        }
        if (p instanceof SshProperties) {
            SshProperties ssh = (SshProperties) p;
            v.put("proxy_id", saveProxy(ssh.getProxy(), fresh));
            v.put("use_mosh", ssh.getUseMosh() == null ? null : ssh.getUseMosh() ? 1 : 0);
            v.put("env_variables", ssh.getEnvironmentVariables());
        }
        if (p instanceof LocalProperties) {
            v.put("local_path", ((LocalProperties) p).getLocalPath());
        }
        return write(table, fresh ? null : id, v);
    }

    /** A saved snippet is linked; one not in the list yet is added to it. */
    private Long saveSnippet(SnippetItem snippet) {
        if (snippet == null) {
            return null;
        }
        if (snippet.getId() > 0) {
            return snippet.getId();
        }
        ContentValues v = new ContentValues();
        v.put("title", snippet.getTitle());
        v.put("script", snippet.getScript());
        return insert(SNIPPETS, v);
    }

    /** A visible (listed) identity is linked; one typed into the settings is saved with them. */
    private Long saveIdentity(Identity identity, boolean fresh) {
        if (identity == null) {
            return null;
        }
        if (identity.isVisible() && identity.getId() != null) {
            return identity.getId();
        }
        IdentityDBModel model = new IdentityDBModel(identity.getUsername(), identity.getPassword(),
                identity.getTitle(), identity.isShared());
        if (identity.getSshKey() != null) {
            model.setSshKeyId(identity.getSshKey().getIdInDatabase());
        }
        model.setVisible(identity.isVisible());
        return write(IDENTITIES, fresh ? null : identity.getId(), model.toValues());
    }

    private Long saveProxy(Proxy proxy, boolean fresh) {
        if (proxy == null) {
            return null;
        }
        ContentValues v = new ContentValues();
        v.put("type", proxy.getType() == null ? null : proxy.getType().name());
        v.put("address", proxy.getHost());
        v.put("port", proxy.getPort());
        v.put("identity_id", saveIdentity(proxy.getIdentity(), fresh));
        return write(PROXIES, fresh ? null : proxy.getId(), v);
    }

    private void saveChain(long hostId, ChainingHost chain) {
        List<ContentValues> old = rows(CHAIN_HOSTS, "host_id = ? AND status != ?", String.valueOf(hostId),
                String.valueOf(DBModel.STATUS_DELETED));
        Long oldId = old.isEmpty() ? null : old.get(0).getAsLong("_id");
        if (chain.getHostList() == null || chain.getHostList().isEmpty()) {
            delete(CHAIN_HOSTS, oldId);
            return;
        }
        List<String> ids = new ArrayList<>();
        for (Host h : chain.getHostList()) {
            ids.add(String.valueOf(h.getId()));
        }
        ContentValues v = new ContentValues();
        v.put("host_id", hostId);
        v.put("chain", TextUtils.join(",", ids));
        write(CHAIN_HOSTS, oldId, v);
    }

    private void saveTags(long hostId, List<TagDBModel> tags) {
        Set<Long> wanted = new LinkedHashSet<>();
        for (TagDBModel tag : tags) {
            List<ContentValues> same = rows(TAGS, "title = ?", tag.getTitle());
            long id = tag.getIdInDatabase() > 0 ? tag.getIdInDatabase()
                    : same.isEmpty() ? 0 : same.get(0).getAsLong("_id");
            wanted.add(write(TAGS, id, tag.toValues()));
        }
        for (ContentValues link : rows(TAG_HOSTS, "host_id = ? AND status != ?", String.valueOf(hostId),
                String.valueOf(DBModel.STATUS_DELETED))) {
            if (!wanted.remove(link.getAsLong("tag_id"))) {
                delete(TAG_HOSTS, link.getAsLong("_id"));
            }
        }
        for (Long tagId : wanted) {
            ContentValues v = new ContentValues();
            v.put("tag_id", tagId);
            v.put("host_id", hostId);
            insert(TAG_HOSTS, v);
        }
    }

    // Loading

    /** The saved host as the app uses it, or null; with its chain when asked. */
    public Host loadHost(long id, boolean withChain) {
        ContentValues v = row(HOSTS, id);
        if (v == null) {
            return null;
        }
        Host host = new Host(v.getAsString("address"), v.getAsString("title"),
                (SshProperties) loadProperties(SSH_CONFIGS, v.getAsLong("ssh_config_id")),
                (TelnetProperties) loadProperties(TELNET_CONFIGS, v.getAsLong("telnet_config_id")),
                (LocalProperties) loadProperties(LOCAL_CONFIGS, v.getAsLong("local_config_id")),
                loadGroup(v.getAsLong("group_id")), v.getAsBoolean("backspace"));
        host.setId(id);
        String os = v.getAsString("os_name");
        host.setOsModelType(os == null ? null : OsType.valueOf(os));
        host.setUseCounter(v.getAsInteger("use_counter"));
        host.setUpdatedAt(v.getAsString("updated_at"));
        if (withChain) {
            host.setChainingHost(loadChain(id));
        }
        return host;
    }

    public ConnectionProperties loadProperties(String table, Long id) {
        ContentValues v = row(table, id);
        if (v == null) {
            return null;
        }
        ConnectionProperties p = SSH_CONFIGS.equals(table) ? new SshProperties()
                : TELNET_CONFIGS.equals(table) ? new TelnetProperties() : new LocalProperties();
        p.setCharset(v.getAsString("charset"));
        p.setColorScheme(v.getAsString("color_scheme"));
        p.setFontSize(v.getAsInteger("font_size"));
        p.setStartupSnippet(loadSnippet(v.getAsLong("startup_snippet_id")));
        if (p instanceof ConnectionRemoteProperties) {
            ((ConnectionRemoteProperties) p).setPort(v.getAsInteger("port"));
            ((ConnectionRemoteProperties) p).setIdentity(loadIdentity(v.getAsLong("identity_id")));
        }
        if (p instanceof SshProperties) {
            ((SshProperties) p).setProxy(loadProxy(v.getAsLong("proxy_id")));
            ((SshProperties) p).setUseMosh(v.getAsBoolean("use_mosh"));
            ((SshProperties) p).setEnvironmentVariables(v.getAsString("env_variables"));
        }
        if (p instanceof LocalProperties) {
            ((LocalProperties) p).setLocalPath(v.getAsString("local_path"));
        }
        return p;
    }

    public GroupDBModel loadGroup(Long id) {
        ContentValues v = row(GROUPS, id);
        return v == null ? null : new GroupDBModel(v);
    }

    /** The group, then its parent, and so on up to the top. */
    public List<GroupDBModel> groupChain(long groupId) {
        List<GroupDBModel> chain = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (GroupDBModel g = loadGroup(groupId); g != null && seen.add(g.getIdInDatabase());
             g = loadGroup(g.getParentGroupId())) {
            chain.add(g);
        }
        return chain;
    }

    public SnippetItem loadSnippet(Long id) {
        ContentValues v = row(SNIPPETS, id);
        return v == null ? null : new SnippetItem(v.getAsString("title"), v.getAsString("script"), id, false);
    }

    public Identity loadIdentity(Long id) {
        ContentValues v = row(IDENTITIES, id);
        return v == null ? null : new IdentityDBModel(v).convertToIdentity();
    }

    public SshKeyItem loadKey(Long id) {
        ContentValues v = row(SSH_KEYS, id);
        return v == null ? null : new SshKeyItem(v);
    }

    public Proxy loadProxy(Long id) {
        ContentValues v = row(PROXIES, id);
        if (v == null) {
            return null;
        }
        Proxy proxy = new Proxy(ProxyType.valueOf(v.getAsString("type")), v.getAsString("address"),
                v.getAsInteger("port"), loadIdentity(v.getAsLong("identity_id")));
        proxy.setId(id);
        return proxy;
    }

    public ChainingHost loadChain(long hostId) {
        List<ContentValues> rows = rows(CHAIN_HOSTS, "host_id = ? AND status != ?", String.valueOf(hostId),
                String.valueOf(DBModel.STATUS_DELETED));
        if (rows.isEmpty()) {
            return null;
        }
        List<Host> hosts = new ArrayList<>();
        for (String id : TextUtils.split(rows.get(0).getAsString("chain"), ",")) {
            Host host = loadHost(Long.parseLong(id), false);
            if (host != null) {
                hosts.add(host);
            }
        }
        return new ChainingHost(rows.get(0).getAsLong("_id"), hosts);
    }
}
