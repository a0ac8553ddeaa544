/*
 * Works out which connection kinds a group's chain configures: a kind counts when any group
 * returned by groupChain has a config id for it. For example, a group with only an SSH config
 * under a parent with only a Telnet config gives both_ssh_telnet, and a chain with no ids gives
 * none.
 */
package com.server.auditor.ssh.client.utils.groupproperties;

import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public class ConnectionTypeResolver {
    /** Which settings the group has, its own or inherited from its parents; never null. */
    public static ConnectionType resolve(long groupId) {
        boolean ssh = false;
        boolean telnet = false;
        for (GroupDBModel group : DatabaseProvider.getInstance().getStore().groupChain(groupId)) {
            ssh |= group.getSshConfigId() != null;
            telnet |= group.getTelnetConfigId() != null;
        }
        if (ssh) {
            return telnet ? ConnectionType.both_ssh_telnet : ConnectionType.ssh;
        }
        return telnet ? ConnectionType.telnet : ConnectionType.none;
    }
}
