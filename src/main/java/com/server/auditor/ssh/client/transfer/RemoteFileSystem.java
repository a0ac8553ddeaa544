/*
 * Handed to a pane through SftpConnectionCallback.onConnected; panes and transfers use only these
 * calls, whichever backend is behind them.
 */
package com.server.auditor.ssh.client.transfer;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.transfer.SizeCheckCallback;

import core.common.android.sftp.file.model.FileEntry;

import java.util.List;

/** One pane's file system (SFTP, local storage or an S3 bucket), as the panes and transfers use it. */
public interface RemoteFileSystem {

    /** The SSH or local connection shown, or null for a bucket. */
    Connection getSshConnection();

    /** Lists the current folder again. */
    void ls();

    /**
     * Answers through the callback rather than a return value, with the total size of the files
     * chosen under path.
     */
    void calculateSizeChoosen(String path, List<FileEntry> files, SizeCheckCallback callback);

    /** Types the script into a terminal open on this file system; false when there is none. */
    boolean putPath(String script);

    boolean isLegacy();

    void rename(String oldPath, String newPath);
}
