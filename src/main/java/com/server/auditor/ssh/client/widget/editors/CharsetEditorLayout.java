/*
 * A tap opens a CharsetManagerFragment seeded with the charset in the properties; the chosen
 * charset is written into those properties and shown as own text through setCharset. setConfig
 * must run before the first tap, and init supplies the fragment manager the picker is shown in.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.CharsetManagerFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

/**
 * Charset row: a tap opens the charset picker, whose choice is written into the properties. An
 * own charset shows as text; a charset coming from a group shows only as the hint.
 */
public class CharsetEditorLayout extends AppCompatTextView {

    private FragmentManager fragmentManager;
    private ConnectionProperties properties;

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            CharsetManagerFragment charsetManager = new CharsetManagerFragment();
            charsetManager.setupCharsets(properties.getCharset(), charset -> {
                properties.setCharset(charset);
                setCharset(charset, false, null);
            });
            charsetManager.showIn(fragmentManager);
        });
    }

    /** The group is not read here: the owner passes a group's charset through setCharset. */
    public void init(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Sets or clears only the underline bit of the paint flags and leaves the other bits as they
     * are.
     */
    public void setUnderlineVisible(boolean visible) {
        setPaintFlags(visible ? getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }

    public void setConfig(ConnectionProperties properties) {
        this.properties = properties;
    }

    /**
     * An own value replaces the text even when it is null; a group value sets only the hint, and a
     * null group value leaves the current hint in place.
     */
    public void setCharset(String charset, boolean fromGroup, String label) {
        if (!fromGroup) {
            setText(charset);
        } else if (charset != null) {
            setHint(charset);
        }
    }
}
