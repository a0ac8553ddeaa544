/*
 * Shows a startup snippet's title, or its script when the title is null, as own text.
 * setMergeStartupSnippet shows a group's snippet as the hint, but only when the properties from
 * setConfig hold no snippet of their own. The row sets no click listener itself, and init keeps
 * nothing.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

/**
 * Startup-snippet row: shows the own snippet, or a group's merged one as the hint. Choosing a
 * snippet is a premium feature, so the owner sets the tap (the onboarding screen).
 */
public class SnippetEditorLayout extends AppCompatTextView {

    private ConnectionProperties properties;

    public SnippetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The row opens no picker of its own, so it keeps neither argument. */
    public void init(FragmentManager fragmentManager, GroupDBModel group) {
    }

    public void setConfig(ConnectionProperties properties) {
        this.properties = properties;
    }

    public void setStartupSnippet(SnippetItem snippet, boolean fromGroup, boolean asTerminal,
                                  String label) {
        // Only the snippet is used: fromGroup, asTerminal and label do not change what is shown,
        // and a null snippet clears the text.
        setText(title(snippet));
    }

    public void setMergeStartupSnippet(SnippetItem snippet) {
        // properties must have been set through setConfig before this is called.
        if (properties.getStartupSnippet() == null && snippet != null) {
            setHint(title(snippet));
        }
    }

    private static String title(SnippetItem snippet) {
        if (snippet == null) {
            return null;
        }
        return snippet.getTitle() != null ? snippet.getTitle() : snippet.getScript();
    }
}
