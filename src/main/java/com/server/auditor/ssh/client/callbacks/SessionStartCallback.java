package com.server.auditor.ssh.client.callbacks;

/** Told the id of a terminal session once it has started. */
public interface SessionStartCallback {
    void onSessionStarted(int sessionId);
}
