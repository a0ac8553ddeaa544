/*
 * Settings for a local terminal: the common fields plus the shell path, which Connection.equals
 * and hashCode compare.
 */
package com.server.auditor.ssh.client.models.properties;

/** Local terminal settings: the shell to run. */
public class LocalProperties extends ConnectionProperties {
    private String localPath;

    public LocalProperties() {
    }

    public LocalProperties(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
