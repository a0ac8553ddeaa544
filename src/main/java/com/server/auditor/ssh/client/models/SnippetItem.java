/*
 * Immutable: title, script, id and the temporary flag are set once. It is Serializable so it can
 * ride along in ConnectionProperties when a connection is serialized or copied.
 */
package com.server.auditor.ssh.client.models;

import java.io.Serializable;

/** A command run when a terminal opens; id -1 = not saved in the snippet list. */
public class SnippetItem implements Serializable {
    private final String title;
    private final String script;
    private final long id;
    private final boolean temporary;

    public SnippetItem(String script, long id) {
        // Short form: no title, and temporary is false.
        this(null, script, id, false);
    }

    public SnippetItem(String title, String script, long id, boolean temporary) {
        this.title = title;
        this.script = script;
        this.id = id;
        this.temporary = temporary;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getScript() {
        return script;
    }

    public boolean isTemporary() {
        return temporary;
    }
}
