/*
 * A single callback: the caller passes the connection to open together with its numeric id.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.models.connections.Connection;

/** The host screen that opens a terminal session for a connection the SFTP screen hands on. */
public interface SftpListener {

    void openConnection(Connection connection, long id);
}
