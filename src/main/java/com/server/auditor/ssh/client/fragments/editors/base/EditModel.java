/*
 * Plain mutable holder that the editor fragments read and write. onCreate fills it from the stored
 * entity, the views read it once inflated, and save compares id with -1 to choose between creating
 * and updating.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.List;

/** The edited state of one editor, shared with its row widgets. Ids are -1 while not saved. */
public class EditModel {
    public long id = -1;
    public long hostId = -1;
    public String alias;
    public GroupDBModel group;
    public GroupDBModel parentGroup;
    public boolean shared;
    /**
     * Boxed, so it stays null when no connection was passed in.
     */
    public Boolean backspaceType;
    public List<TagDBModel> tags;
    public SshProperties sshProperties;
    public TelnetProperties telnetProperties;
    public ChainingHost chainingHost;
    public LocalProperties localProperties;
    public String localPath;
}
