/*
 * Receives the failure of an operation that reports through callbacks.
 */
package com.server.auditor.ssh.client.utils.hosts;

public interface ErrorCallback {
    void onError(Throwable cause);
}
