package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.discovery;

import android.net.nsd.NsdManager;

/** Told of a DNS-SD browse; the services it is told of are resolved, with host and port. */
public interface DiscoveryListener extends NsdManager.DiscoveryListener {
}
