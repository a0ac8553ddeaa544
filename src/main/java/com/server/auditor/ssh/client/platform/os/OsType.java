/*
 * Names an operating system kind; android is the only value.
 */
package com.server.auditor.ssh.client.platform.os;

public enum OsType {
    android
}
