/*
 * SftpConnector passes this to each SftpManager opener; onConnected hands over the pane's
 * RemoteFileSystem, onConnectionFailed a reason text.
 */
package com.server.auditor.ssh.client.sftp.transfer;

import com.server.auditor.ssh.client.transfer.RemoteFileSystem;

/** How a pane hears of its connection: onConnected comes on the main thread, the others on any. */
public interface SftpConnectionCallback {

    void onConnected(RemoteFileSystem fileSystem);

    void onConnectionFailed(String reason);

    void onDisconnected();
}
