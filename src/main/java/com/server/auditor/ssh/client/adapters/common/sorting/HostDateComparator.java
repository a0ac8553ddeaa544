package com.server.auditor.ssh.client.adapters.common.sorting;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

/** Older changes first; hosts never saved first of all. */
public class HostDateComparator implements Comparator<Host> {
    @Override
    public int compare(Host h1, Host h2) {
        String d1 = h1.getUpdatedAt() == null ? "" : h1.getUpdatedAt();
        return d1.compareTo(h2.getUpdatedAt() == null ? "" : h2.getUpdatedAt());
    }
}
