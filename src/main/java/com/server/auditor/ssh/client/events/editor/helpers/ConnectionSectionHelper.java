package com.server.auditor.ssh.client.events.editor.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;

/**
 * The fields that the SSH and the Telnet section of the connection form share: port, identity,
 * charset and colour scheme. Values picked in other screens go straight into the properties;
 * typed ones are read in when the section leaves the window, so a rebuilt form shows them again.
 */
abstract class ConnectionSectionHelper<T extends ConnectionRemoteProperties> {

    protected final FragmentManager fragmentManager;
    protected final View section;
    protected T properties;
    private boolean expanded;
    private final MaterialEditText portEditText;
    private final IdentityEditorLayout identityLayout;
    private final CharsetEditorLayout charsetLayout;
    private final FontEditorLayout fontLayout;

    ConnectionSectionHelper(FragmentManager fragmentManager, GroupDBModel group, View section) {
        this.fragmentManager = fragmentManager;
        this.section = section;
        // Both sections hold the same ids, so the form's saved view state can't tell them apart.
        section.setSaveFromParentEnabled(false);
        portEditText = section.findViewById(R.id.port_edit_text);
        identityLayout = section.findViewById(R.id.identity_editor_layout);
        wrapPassword();
        identityLayout.initialize(fragmentManager, null);
        identityLayout.setIdentityChangedListener(identity -> properties.setIdentity(identity));
        charsetLayout = section.findViewById(R.id.charset_editor_layout);
        charsetLayout.init(fragmentManager, group);
        fontLayout = section.findViewById(R.id.font_editor_layout);
        fontLayout.setFragmentManagerAndGroup(fragmentManager, group);
        section.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                readViews();
            }
        });
    }

    /**
     * BaseEditorFragment reads the section's password through a TextInputLayout with the id
     * text_input_layout_pass; the identity row's password field is put into one.
     */
    private void wrapPassword() {
        if (section.findViewById(R.id.text_input_layout_pass) != null) {
            return;
        }
        View password = identityLayout.findViewById(R.id.password_edit_text);
        ViewGroup row = (ViewGroup) password.getParent();
        ViewGroup.LayoutParams params = password.getLayoutParams();
        int index = row.indexOfChild(password);
        row.removeView(password);
        TextInputLayout passwordLayout = new TextInputLayout(section.getContext());
        passwordLayout.setId(R.id.text_input_layout_pass);
        passwordLayout.addView(password, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(passwordLayout, index, params);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void updateViews() {
        portEditText.setText(properties.getPort() != null ? String.valueOf(properties.getPort()) : "");
        identityLayout.setIdentity(properties.getIdentity());
        charsetLayout.setConfig(properties);
        charsetLayout.setCharset(properties.getCharset(), false, null);
        fontLayout.setConfig(properties);
        fontLayout.setFontSizeAndColor(null, false, null);
    }

    /** The edited settings, or null while the section is collapsed: the connection has none then. */
    public T getProperties() {
        readViews();
        return expanded ? properties : null;
    }

    private void readViews() {
        String port = portEditText.getText().toString().trim();
        properties.setPort(port.isEmpty() ? null : Integer.valueOf(port));
        properties.setIdentity(identityLayout.getIdentity());
    }

    /** A new parent group: the colour scheme row shows what the section inherits from it. */
    protected void applyGroup(GroupDBModel group) {
        fontLayout.setFragmentManagerAndGroup(fragmentManager, group);
        if (properties != null) {
            fontLayout.setFontSizeAndColor(null, false, null);
        }
    }
}
