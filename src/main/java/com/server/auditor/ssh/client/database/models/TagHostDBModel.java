/*
 * One row of the tag_hosts table; both ids are fixed at construction, so a changed link has to be
 * written as a new row.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/** Links a tag to a host. */
public class TagHostDBModel extends DBModel {
    /**
     * Primitive longs fit the NOT NULL columns; the table has no unique constraint on the pair, so
     * the same link can be stored twice.
     */
    private final long tagId;
    private final long hostId;

    public TagHostDBModel(long tagId, long hostId) {
        this.tagId = tagId;
        this.hostId = hostId;
    }

    public TagHostDBModel(ContentValues v) {
        super(v);
        tagId = v.getAsLong("tag_id");
        hostId = v.getAsLong("host_id");
    }

    @Override
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("tag_id", tagId);
        v.put("host_id", hostId);
        return v;
    }

    public long getTagId() {
        return tagId;
    }

    public long getHostId() {
        return hostId;
    }
}
