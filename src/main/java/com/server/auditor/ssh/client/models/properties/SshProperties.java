/*
 * SSH-only settings on top of the remote ones: a mosh flag, a proxy and environment variables, all
 * null when unset. Merging and the group fallback stay within SSH for these fields.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.groupproperties.SshPropertiesLoader;

public class SshProperties extends ConnectionRemoteProperties {
    private Boolean useMosh;
    private Proxy proxy;
    private String environmentVariables;

    public Boolean getUseMosh() {
        return useMosh;
    }

    public void setUseMosh(Boolean useMosh) {
        this.useMosh = useMosh;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /** A JSON object of name to value. */
    public String getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    @Override
    protected ConnectionProperties groupProperties(long groupId) {
        // Always the SSH loader, whatever type the group resolves to, unlike the base method.
        return SshPropertiesLoader.load(groupId);
    }

    @Override
    public void mergeFrom(ConnectionProperties parent) {
        super.mergeFrom(parent);
        // SSH-only fields come only from an SSH parent; a Telnet parent still supplies port,
        // identity and the common fields through super.
        if (parent instanceof SshProperties) {
            SshProperties p = (SshProperties) parent;
            if (useMosh == null) useMosh = p.useMosh;
            if (proxy == null) proxy = p.proxy;
            if (environmentVariables == null) environmentVariables = p.environmentVariables;
        }
    }
}
