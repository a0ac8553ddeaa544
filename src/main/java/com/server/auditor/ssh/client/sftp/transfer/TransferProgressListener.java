/*
 * Implemented by the progress display; the copier drives it, and only onProgress returns a value
 * the copier must obey.
 */
package com.server.auditor.ssh.client.sftp.transfer;

/** Progress of a copy, file by file: onInit, onProgress until false means abort, onEnd. */
public interface TransferProgressListener {

    void stop();

    void onInit(int op, String src, String dest, long size);

    void onEnd();

    void setTotalSize(long size);

    boolean onProgress(long bytes);
}
