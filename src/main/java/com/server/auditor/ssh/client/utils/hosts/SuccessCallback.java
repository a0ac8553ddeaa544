/*
 * Receives the database id of a newly saved host.
 */
package com.server.auditor.ssh.client.utils.hosts;

public interface SuccessCallback {
    void onSuccess(Long hostId);
}
