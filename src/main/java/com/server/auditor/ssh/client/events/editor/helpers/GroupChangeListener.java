/*
 * Binds the Telnet part of the form, found as expandable_telnet under the given root.
 * setTelnetProperties must run before updateViews or getProperties, and onGroupChanged passes a
 * newly chosen parent group to the shared base.
 */
package com.server.auditor.ssh.client.events.editor.helpers;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/** The Telnet section of the connection form; told by the parent-group row when the group changes. */
public class GroupChangeListener extends ConnectionSectionHelper<TelnetProperties> {

    public GroupChangeListener(FragmentActivity activity, FragmentManager fragmentManager,
                               GroupDBModel group, View rootView) {
        super(fragmentManager, group, rootView.findViewById(R.id.expandable_telnet));
    }

    /**
     * Replaces the object the section reads and writes; the fields change only on the next
     * updateViews.
     */
    public void setTelnetProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    public void onGroupChanged(GroupDBModel group) {
        applyGroup(group);
    }
}
