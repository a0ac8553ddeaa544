/*
 * Tests the terminal appearance editor: a font size seek bar, a color scheme spinner, a typeface
 * spinner, and a live preview. The first test reaches it from the drawer and checks the values
 * written to the app's SharedPreferences on save. The second builds it directly with saved and
 * selected values, then checks that the default buttons reset each field and that saving reports
 * fields left at their defaults as null.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.emulator.core.colors.ColorSchemes;

@RunWith(RobolectricTestRunner.class)
public class FontManagerFragmentTest {

    private final SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idleMainLooper();
    }

    @Test
    public void terminalSettingsEntryStoresSizeSchemeAndFont() {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_terminal_settings));
        idleMainLooper();
        SeekBar size = activity.findViewById(R.id.font_size_seek_bar);
        // The seek bar runs two below the font size, so progress 6 stands for size 8. Moving it to
        // 12 shows size 14.
        assertEquals(6, size.getProgress());
        size.setProgress(12);
        assertEquals("14", ((TextView) activity.findViewById(R.id.choose_font_size)).getText().toString());
        // The spinner lists schemes in the order of ColorSchemes.schemeNames, so the name's index
        // there is its spinner position.
        select(R.id.choose_color_scheme_spinner, ColorSchemes.schemeNames.indexOf("Monokai"));
        // Choosing a scheme recolors the preview text right away with that scheme's foreground
        // color.
        assertEquals(ColorSchemes.getScheme("Monokai").getForegroundColor(false),
                ((TextView) activity.findViewById(R.id.terminal_preview)).getCurrentTextColor());
        // Typeface position 1 is stored as the bold DejaVu Sans Mono font path.
        select(R.id.choose_typeface_spinner, 1);

        shadowOf(activity).clickMenuItem(R.id.save);
        idleMainLooper();
        SharedPreferences prefs = AppSettings.getInstance().getPreferences();
        // The size is stored as a string, not an int.
        assertEquals("14", prefs.getString("fontSize", null));
        assertEquals("Monokai", prefs.getString("color_scheme_settings", null));
        assertEquals("fonts/DejaVuSansMono-Bold.ttf", prefs.getString("fontTerminal", null));
        // Saving from the drawer entry also closes the editor.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void defaultButtonsResetEachFieldAndSaveReportsNoChange() {
        List<Object> saved = new ArrayList<>();
        FontManagerFragment editor = new FontManagerFragment();
        // The saved scheme and the selected one differ, as do the default size and the selected
        // size, so each default button has something to reset.
        editor.setSavedColorScheme("Solarized Dark");
        editor.setSelectedColorScheme("Monokai");
        editor.setDefaultFontSize(10);
        editor.setSelectedFontSize(16);
        // Only size and scheme are recorded. The font argument is ignored.
        editor.setSaveListener((size, scheme, font) -> {
            saved.add(size);
            saved.add(scheme);
        });
        activity.showFragment(editor);
        idleMainLooper();
        // Selected size 16 gives progress 14, using the same offset of two.
        assertEquals(14, ((SeekBar) activity.findViewById(R.id.font_size_seek_bar)).getProgress());

        activity.findViewById(R.id.buttonDefaultFont).performClick();
        activity.findViewById(R.id.buttonDefaultColor).performClick();
        idleMainLooper();
        // Default size 10 gives progress 8. Both buttons then disable themselves, since their
        // field already holds the default.
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.font_size_seek_bar)).getProgress());
        assertFalse(activity.findViewById(R.id.buttonDefaultFont).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonDefaultColor).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(2, saved.size());
        // The save listener ran once and passed null for both size and scheme, because both fields
        // were left at their defaults.
        assertTrue(saved.get(0) == null && saved.get(1) == null);
    }
}
