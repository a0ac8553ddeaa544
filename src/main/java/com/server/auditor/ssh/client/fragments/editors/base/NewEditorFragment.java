/*
 * Gives the editor hooks empty defaults with save always enabled; the save action delegates to
 * saveHost, which subclasses override.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

/** Base of the host, group, local-host and chain editors: the save item runs saveHost. */
public abstract class NewEditorFragment extends EditorFragment {

    @Override
    public void initContent() {
    }

    @Override
    public boolean isSaveDisabled() {
        return false;
    }

    @Override
    protected void saveChanges() {
        saveHost();
    }

    public void saveHost() {
    }

    public void resetState() {
    }

    public boolean isReplicating() {
        return false;
    }
}
