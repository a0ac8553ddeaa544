/*
 * A row of the groups table: a title, an optional parent group, and optional links to its SSH and
 * Telnet config rows, all kept as nullable ids.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

public class GroupDBModel extends DBModel {
    private String title;
    private Long parentGroupId;
    private Long sshConfigId;
    private Long telnetConfigId;
    private boolean shared;

    /**
     * A new group has no config rows and is not shared; a null parentGroupId means it has no
     * parent.
     */
    public GroupDBModel(String title, Long parentGroupId) {
        this.title = title;
        this.parentGroupId = parentGroupId;
    }

    public GroupDBModel(ContentValues v) {
        super(v);
        title = v.getAsString("title");
        parentGroupId = v.getAsLong("parent_group_id");
        sshConfigId = v.getAsLong("ssh_config_id");
        telnetConfigId = v.getAsLong("telnet_config_id");
        shared = bool(v, "shared");
    }

    @Override
    public ContentValues toValues() {
        ContentValues v = new ContentValues();
        v.put("title", title);
        // Nulls are written too, so saving after a link is cleared empties the column instead of
        // keeping the old id.
        v.put("parent_group_id", parentGroupId);
        v.put("ssh_config_id", sshConfigId);
        v.put("telnet_config_id", telnetConfigId);
        v.put("shared", bool(shared));
        return v;
    }

    public String getTitle() {
        return title;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public Long getTelnetConfigId() {
        return telnetConfigId;
    }

    /**
     * Both ids are set together; pass null for a protocol that has no config row.
     */
    public void setConfigIds(Long sshConfigId, Long telnetConfigId) {
        this.sshConfigId = sshConfigId;
        this.telnetConfigId = telnetConfigId;
    }
}
