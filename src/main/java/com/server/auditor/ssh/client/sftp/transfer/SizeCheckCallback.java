/*
 * RemoteFileSystem.calculateSizeChoosen reports the summed size of the chosen entries here.
 */
package com.server.auditor.ssh.client.sftp.transfer;

/** Receives the total size of the chosen files, on the main thread. */
public interface SizeCheckCallback {

    void onSizeChecked(long totalSize);
}
