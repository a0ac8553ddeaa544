package com.server.auditor.ssh.client.adapters.common.sorting;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

/** By alias (the address when there is none), ignoring case. */
public class HostTitleComparator implements Comparator<Host> {
    @Override
    public int compare(Host h1, Host h2) {
        return String.CASE_INSENSITIVE_ORDER.compare(title(h1), title(h2));
    }

    private static String title(Host host) {
        String title = TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias();
        return title == null ? "" : title;
    }
}
