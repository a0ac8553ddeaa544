/*
 * Terminal settings common to all connection kinds, each field null when unset. Values are filled
 * in two ways: mergeFrom copies unset fields from a parent object, and the merged getters fall
 * back to the settings loaded for a group id. Subclasses extend both, adding their own fields to
 * mergeFrom and narrowing groupProperties to their own kind.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.groupproperties.ConnectionTypeResolver;
import com.server.auditor.ssh.client.utils.groupproperties.SshPropertiesLoader;
import com.server.auditor.ssh.client.utils.groupproperties.TelnetPropertiesLoader;

import java.io.Serializable;

/** Terminal settings shared by SSH, Telnet and local connections; null means "not set". */
public abstract class ConnectionProperties implements Serializable {
    private String charset;
    private String colorScheme;
    private Integer fontSize;
    private SnippetItem startupSnippet;

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public SnippetItem getStartupSnippet() {
        return startupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        this.startupSnippet = startupSnippet;
    }

    /** The own scheme, else the one inherited through the group and its parents. */
    public String getMergedColorScheme(long groupId) {
        // The group is loaded only when the own value is null. Example: an own scheme is returned
        // without loading anything; no own scheme and a group with one gives the group's; no
        // settings for the group gives null.
        ConnectionProperties group = colorScheme == null ? groupProperties(groupId) : null;
        return group != null ? group.getColorScheme() : colorScheme;
    }

    /** The own font size, else the one inherited through the group and its parents. */
    public Integer getMergeFontSize(long groupId) {
        ConnectionProperties group = fontSize == null ? groupProperties(groupId) : null;
        return group != null ? group.getFontSize() : fontSize;
    }

    /** The group's merged settings of the same kind (SSH or Telnet by the group's type here). */
    protected ConnectionProperties groupProperties(long groupId) {
        // The base version picks a loader by the group's resolved type: telnet uses the Telnet
        // loader, none gives null, and every other type, local included, uses the SSH loader.
        ConnectionType type = ConnectionTypeResolver.resolve(groupId);
        if (type == ConnectionType.telnet) {
            return TelnetPropertiesLoader.load(groupId);
        }
        return type == ConnectionType.none ? null : SshPropertiesLoader.load(groupId);
    }

    /** Fills the values not set here from the given (parent) settings. */
    public void mergeFrom(ConnectionProperties parent) {
        if (parent == null) {
            return;
        }
        // Only null fields are filled, so values set here win over the parent; a later call fills
        // only what is still null, so parents must be merged nearest first.
        if (charset == null) charset = parent.charset;
        if (colorScheme == null) colorScheme = parent.colorScheme;
        if (fontSize == null) fontSize = parent.fontSize;
        if (startupSnippet == null) startupSnippet = parent.startupSnippet;
    }
}
