/*
 * Empty marker interface that declares no methods.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.badge;

public interface Marker {
}
