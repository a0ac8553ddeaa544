/*
 * Turns a resolved NSD service into a suggestion row titled with the service name, whose
 * connection comes from toConnection and whose text comes from SuggestionFactory.textOf, with the
 * wifi-tethering icon and no tag.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.items;

import android.net.nsd.NsdServiceInfo;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.Suggestion;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.model.SuggestionFactory;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/** A resolved DNS-SD service found on the LAN, as an SSH target. */
public class BonjourServiceItem extends Suggestion {

    public BonjourServiceItem(NsdServiceInfo info, int groupTitle) {
        this(info.getServiceName(), toConnection(info), groupTitle);
    }

    private BonjourServiceItem(String title, ActiveConnection connection, int groupTitle) {
        super(title, SuggestionFactory.textOf(connection), connection, groupTitle,
                R.drawable.ic_circled_wifi_tethering, null);
    }

    private static ActiveConnection toConnection(NsdServiceInfo info) {
        ActiveConnection connection = new ActiveConnection(
                info.getHost() != null ? info.getHost().getHostAddress() : info.getServiceName());
        SshProperties ssh = new SshProperties();
        // Zero or negative ports fall back to 22: a service reporting port 0 gives an SSH target
        // on port 22.
        ssh.setPort(info.getPort() > 0 ? info.getPort() : 22);
        connection.setConfig(ConnectionType.ssh, ssh);
        return connection;
    }
}
