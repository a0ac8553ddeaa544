/*
 * Merges the group chain's SSH settings into the host's own settings object in place and returns
 * that object; the group loader is named in full because it shares this class's simple name. A
 * host with no own settings gives null, and a host with no group gets its settings back as they
 * are.
 */
package com.server.auditor.ssh.client.utils.ssh;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class SshPropertiesLoader {
    /** Fills the host's SSH settings not set with those its group (and parents) give. */
    public static SshProperties load(Host host) {
        SshProperties own = host.getSshProperties();
        if (own != null && host.getGroup() != null) {
            own.mergeFrom(com.server.auditor.ssh.client.utils.groupproperties.SshPropertiesLoader
                    .load(host.getGroup().getIdInDatabase()));
        }
        return own;
    }
}
