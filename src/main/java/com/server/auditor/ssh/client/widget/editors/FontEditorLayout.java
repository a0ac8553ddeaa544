/*
 * Shows a host's colour scheme on a button and opens a font manager screen to change it. init
 * inflates the layout, tints the button and makes both the root and the button open the manager.
 * setFragmentManagerAndGroup and setConfig supply the fragment manager, the optional group and the
 * properties that later calls read, so they must come before the first display or tap.
 * setFontSizeAndColor chooses whether the inherited-scheme row shows and which scheme name the
 * button shows. The manager's save callback writes the new values into the properties and calls it
 * again.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.choisemanagers.FontManagerFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import terminal.core.theme.colors.ColorSchemes;

public class FontEditorLayout extends ConstraintLayout {

    private GroupDBModel group;
    private ConstraintLayout root;
    private Button fontSettingsButton;
    private LinearLayout inheritedColorSchemeLayout;
    private AppCompatTextView inheritedColorSchemeTitle;

    private FragmentManager fragmentManager;
    private ConnectionProperties properties;
    private AppPreferences preferences;
    private Context context;


    public FontEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FontEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public FontEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        root = (ConstraintLayout) LayoutInflater
                .from(context)
                .inflate(R.layout.font_editor_item_layout, this);

        inheritedColorSchemeLayout = root.findViewById(R.id.inherited_title_color_scheme_layout);
        inheritedColorSchemeTitle = root.findViewById(R.id.inherited_color_scheme_title);

        fontSettingsButton = root.findViewById(R.id.font_settings_button);
        // The theme's clickable title colour is read as an int, with 0 as the fallback when the
        // attribute is missing.
        TypedArray ta = fontSettingsButton.getContext()
                .obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
        int titleColor = ta.getInt(0, 0);
        ta.recycle();
        fontSettingsButton.setTextColor(titleColor);

        OpenFontManagerListener openFontManagerListener = new OpenFontManagerListener();

        root.setOnClickListener(openFontManagerListener);
        fontSettingsButton.setOnClickListener(openFontManagerListener);

        // These preferences supply the fallback scheme and font size when the group gives none.
        preferences = AppSettings.getInstance().getPreferences();
    }

    public void setFragmentManagerAndGroup(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    public <T extends ConnectionProperties> void setConfig(T properties) {
        this.properties = properties;
    }

    /**
     * The inherited row shows only when asTerminal is true, colorScheme and parentColorScheme are
     * non-null, and the own scheme is unset or equal to the parent's. For example, own scheme null
     * and parent "X" shows colorScheme in the row, while own "Y" with parent "X" hides the row.
     */
    public void setFontSizeAndColor(String parentColorScheme, boolean asTerminal, String colorScheme) {
        String defaultColorScheme = getCurrentDefaultColorScheme();

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // When asTerminal is true and colorScheme is set but parentColorScheme is null, neither
        // inner branch runs and the row keeps its current visibility.
        if (asTerminal && colorScheme != null) {
            if (properties.getColorScheme() == null && parentColorScheme != null) {
                showInheritedColorScheme(colorScheme);
            } else if (properties.getColorScheme() != null && parentColorScheme != null) {
                if (TextUtils.equals(parentColorScheme, properties.getColorScheme())) {
                    showInheritedColorScheme(colorScheme);
                } else {
                    hideInheritedColorScheme();
                }
            }
        } else {
            hideInheritedColorScheme();
        }

        // With no own scheme, the button shows the parent scheme, or the default when the parent
        // is empty, in the clickable title colour. The span length is taken from the same string
        // that was appended. An own scheme is shown as plain text.
        if (TextUtils.isEmpty(properties.getColorScheme())) {
            TypedArray ta = fontSettingsButton.getContext()
                    .obtainStyledAttributes(new int[]{R.attr.clickableLayoutTitleColor});
            int titleColor = ta.getInt(0, 0);
            ta.recycle();
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(titleColor);
            ssb.append(TextUtils.isEmpty(parentColorScheme) ? defaultColorScheme : parentColorScheme);
            ssb.setSpan(foregroundSpan, 0, TextUtils.isEmpty(parentColorScheme) ? defaultColorScheme.length() : parentColorScheme.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            ssb.append(properties.getColorScheme());
        }
        fontSettingsButton.setText(ssb);
    }

    /**
     * Uses the group's merged scheme first. With no group or an empty merged name, it falls back
     * to the saved color_scheme_settings preference and then to the library default.
     */
    private String getCurrentDefaultColorScheme() {
        String parentName = null;
        if (group != null) {
            parentName = properties.getMergedColorScheme(group.getIdInDatabase());
        }
        return TextUtils.isEmpty(parentName) ?
                preferences.getString("color_scheme_settings", ColorSchemes.getDefaultColorScheme()) : parentName;
    }

    /**
     * A group size is used only when it is positive. Otherwise the saved preference applies, or 8
     * when it is not a number.
     */
    private Integer getCurrentDefaultFontSize() {
        Integer parentFont = null;
        if (group != null) {
            parentFont = properties.getMergeFontSize(group.getIdInDatabase());
        }
        if (parentFont == null || parentFont <= 0) {
            // For example, a saved "12" gives 12, and a saved "abc" falls back to 8.
            String savedFont = preferences.getString("fontSize", "8");
            try {
                parentFont = Integer.parseInt(savedFont);
            } catch (NumberFormatException e) {
                parentFont = 8;
            }
        }
        return parentFont;
    }

    /**
     * The callback stores both values and redraws with the new scheme as parent and asTerminal
     * false, which always hides the inherited row.
     */
    private void openFontManager() {
        FontManagerFragment.SaveListener saveListener = new FontManagerFragment.SaveListener() {
            @Override
            public void onSave(Integer fontSize, String colorScheme, FontManagerFragment.FontChoice fontChoice) {
                properties.setFontSize(fontSize);
                properties.setColorScheme(colorScheme);
                setFontSizeAndColor(colorScheme, false, null);
            }
        };
        FontManagerFragment fontManagerFragment = new FontManagerFragment();
        fontManagerFragment.setSaveListener(saveListener);
        // The manager gets the own values as the current choice, the inherited scheme as the saved
        // one, and the default size while its size control is hidden.
        fontManagerFragment.setSelectedColorScheme(properties.getColorScheme());
        fontManagerFragment.setSelectedFontSize(properties.getFontSize());
        fontManagerFragment.setSavedColorScheme(getCurrentDefaultColorScheme());
        fontManagerFragment.setHideFontSize(true);
        fontManagerFragment.setDefaultFontSize(getCurrentDefaultFontSize());

        // The manager replaces content_frame on the back stack, so Back returns to the editor.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fontManagerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showInheritedColorScheme(String parentGroupColorScheme) {
        inheritedColorSchemeTitle.setText(parentGroupColorScheme);
        inheritedColorSchemeLayout.setVisibility(View.VISIBLE);
    }

    private void hideInheritedColorScheme() {
        inheritedColorSchemeLayout.setVisibility(View.GONE);
    }

    /**
     * The root and the button share one instance, so a tap on either opens the manager.
     */
    private class OpenFontManagerListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            openFontManager();
        }
    }

}
