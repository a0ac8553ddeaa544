/*
 * Telnet adds no fields; it only makes the group fallback always use the Telnet loader.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.utils.groupproperties.TelnetPropertiesLoader;

public class TelnetProperties extends ConnectionRemoteProperties {
    @Override
    protected ConnectionProperties groupProperties(long groupId) {
        return TelnetPropertiesLoader.load(groupId);
    }
}
