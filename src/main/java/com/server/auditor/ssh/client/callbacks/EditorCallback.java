package com.server.auditor.ssh.client.callbacks;

/** A screen that gives the activity its toolbar title. */
public interface EditorCallback {
    int getTitleResId();
}
