/*
 * Immutable row for the port-forwarding list: id, rule type, label, description and active state
 * are fixed, while the host getters read through to the Host given at construction.
 */
package com.server.auditor.ssh.client.models.viewitems;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.Objects;

/** One port-forwarding rule as listed: "Local Rule", "Remote Rule" or "Dynamic Rule" on a host. */
public class PFRuleViewItem {
    private final long id;
    private final String ruleType;
    private final String label;
    private final CharSequence description;
    private final boolean active;
    private final Host host;

    public PFRuleViewItem(long id, String ruleType, String label, CharSequence description,
                          boolean active, Host host) {
        this.id = id;
        this.ruleType = ruleType;
        this.label = label;
        this.description = description;
        this.active = active;
        this.host = host;
    }

    public long getId() {
        return id;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getLabel() {
        return label;
    }

    public CharSequence getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public String getRemoteAlias() {
        // These read the Host on each call, so a null host throws here; getSafeSshProperties still
        // returns settings when the host has no SSH ones.
        return host.getAlias();
    }

    public String getHost() {
        return host.getHost();
    }

    public SshProperties getSafeSshProperties() {
        return host.getSafeSshProperties();
    }

    @Override
    public boolean equals(Object o) {
        // Rows are equal when id, active state and rule type match; label, description and host
        // are ignored. hashCode uses only id, which stays consistent with this.
        return o instanceof PFRuleViewItem && ((PFRuleViewItem) o).id == id
                && ((PFRuleViewItem) o).active == active && Objects.equals(ruleType, ((PFRuleViewItem) o).ruleType);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
