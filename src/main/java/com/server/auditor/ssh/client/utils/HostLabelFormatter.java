/*
 * Builds a connection label: user root, host h and port 22 give root@h:22, while an empty user and
 * port 0 give just h.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;

/** "user@host:port", leaving out what is not given. */
public final class HostLabelFormatter {

    private HostLabelFormatter() {
    }

    public static String format(String host, String user, Integer port) {
        return (TextUtils.isEmpty(user) ? "" : user + "@") + host + (port == null || port <= 0 ? "" : ":" + port);
    }
}
