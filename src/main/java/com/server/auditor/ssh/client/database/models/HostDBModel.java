/*
 * Wraps a whole host row instead of copying columns into fields, so every host column survives a
 * read and write through DbAdapter.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/** A host row; its configs, group and chain are rows of their own, linked by id. */
public class HostDBModel extends DBModel {
    private final ContentValues values;

    public HostDBModel(ContentValues v) {
        super(v);
        values = v;
    }

    @Override
    public ContentValues toValues() {
        // Copies first, so the held row keeps _id and status for getIdInDatabase and later reads.
        ContentValues v = new ContentValues(values);
        for (String key : new String[]{"_id", "remote_id", "status", "updated_at"}) {
            v.remove(key);
        }
        return v;
    }

    public Long getGroupId() {
        return values.getAsLong("group_id");
    }
}
