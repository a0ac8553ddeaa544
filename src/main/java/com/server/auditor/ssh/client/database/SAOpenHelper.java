/*
 * Builds the app's SQLite schema from data instead of one statement per table. TABLES pairs each
 * table name with its own column list, and onCreate wraps each list in a CREATE TABLE that adds
 * the four columns every DBModel reads. The SSH, Telnet and local config tables share the CONFIG
 * columns by string concatenation, so a column added there appears in all three. Links between
 * rows are plain INTEGER id columns with no foreign keys, so SQLite neither checks nor cascades
 * them.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Every table carries a local id, the server's id and a sync status
 * (see DBModel), and the time of its last local change.
 */
public class SAOpenHelper extends SQLiteOpenHelper {
    public static final String GROUPS = "groups", HOSTS = "hosts", SSH_CONFIGS = "ssh_configs",
            TELNET_CONFIGS = "telnet_configs", LOCAL_CONFIGS = "local_configs",
            IDENTITIES = "identities", SSH_KEYS = "ssh_keys", PROXIES = "proxies",
            SNIPPETS = "snippets", TAGS = "tags", TAG_HOSTS = "tag_hosts",
            CHAIN_HOSTS = "chain_hosts", PF_RULES = "pf_rules", HISTORY = "history";

    /**
     * Appended at the end of each config table's column list, so the text before it must end with
     * a comma and a space for the SQL to stay valid.
     */
    private static final String CONFIG = "charset TEXT, color_scheme TEXT, font_size INTEGER, "
            + "startup_snippet_id INTEGER";

    /** Table name, then its own columns. */
    public static final String[][] TABLES = {
            {GROUPS, "title TEXT, parent_group_id INTEGER, ssh_config_id INTEGER, "
                    + "telnet_config_id INTEGER, shared INTEGER NOT NULL DEFAULT 0"},
            {HOSTS, "address TEXT, title TEXT, group_id INTEGER, ssh_config_id INTEGER, "
                    + "telnet_config_id INTEGER, local_config_id INTEGER, backspace INTEGER, "
                    + "os_name TEXT, use_counter INTEGER NOT NULL DEFAULT 0, "
                    + "shared INTEGER NOT NULL DEFAULT 0"},
            {SSH_CONFIGS, "port INTEGER, identity_id INTEGER, proxy_id INTEGER, use_mosh INTEGER, "
                    + "env_variables TEXT, " + CONFIG},
            {TELNET_CONFIGS, "port INTEGER, identity_id INTEGER, " + CONFIG},
            {LOCAL_CONFIGS, "local_path TEXT, " + CONFIG},
            {IDENTITIES, "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, "
                    + "visible INTEGER NOT NULL DEFAULT 1, shared INTEGER NOT NULL DEFAULT 0"},
            {SSH_KEYS, "label TEXT, private_key TEXT, public_key TEXT, passphrase TEXT, "
                    + "shared INTEGER NOT NULL DEFAULT 0"},
            {PROXIES, "type TEXT, address TEXT, port INTEGER, identity_id INTEGER"},
            {SNIPPETS, "title TEXT, script TEXT"},
            {TAGS, "title TEXT NOT NULL UNIQUE, shared INTEGER NOT NULL DEFAULT 0"},
            {TAG_HOSTS, "tag_id INTEGER NOT NULL, host_id INTEGER NOT NULL"},
            {CHAIN_HOSTS, "host_id INTEGER NOT NULL, chain TEXT"},
            {PF_RULES, "host_id INTEGER, type TEXT, label TEXT, bound_address TEXT, "
                    + "local_port INTEGER, remote_host TEXT, remote_port INTEGER"},
            {HISTORY, "host_id INTEGER, address TEXT, title TEXT, type TEXT, port INTEGER, "
                    + "username TEXT, local_path TEXT"},
    };

    /**
     * Opens "ssh_client.db" at schema version 1 with the default cursor factory; onCreate runs
     * only when the file is new.
     */
    public SAOpenHelper(Context context) {
        super(context, "ssh_client.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // For TAGS this gives CREATE TABLE tags (_id …, remote_id INTEGER, status INTEGER NOT
            // NULL DEFAULT 1, updated_at TEXT, title TEXT NOT NULL UNIQUE, shared …). The status
            // default of 1 equals DBModel.STATUS_CREATED, so a row inserted without a status
            // counts as new; AUTOINCREMENT ids start at 1 and are not reused.
            db.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "remote_id INTEGER, status INTEGER NOT NULL DEFAULT 1, updated_at TEXT, "
                    + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
