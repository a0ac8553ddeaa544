/*
 * Tests the picker that lists every charset the JVM knows, checks the current one, and passes the
 * chosen name to a callback. Choosing the default UTF-8, by row or by the default button, is
 * reported as null. Each call to open builds a new activity, while chosen collects results across
 * opens.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CharsetManagerFragmentTest {

    private final List<String> chosen = new ArrayList<>();
    private SshNavigationDrawerActivity activity;

    private ListView open(String current) {
        activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        CharsetManagerFragment picker = new CharsetManagerFragment();
        picker.setupCharsets(current, chosen::add);
        picker.showIn(activity.getSupportFragmentManager());
        idleMainLooper();
        return activity.findViewById(R.id.listViewWithItems);
    }

    private void tap(ListView list, String name) {
        // Finds the row from the order of Charset.availableCharsets, a map sorted by name. This
        // relies on the adapter listing charsets in that same order and count, which the first
        // test checks.
        list.performItemClick(null, new ArrayList<>(Charset.availableCharsets().keySet()).indexOf(name), 0);
        idleMainLooper();
    }

    @Test
    public void listsCharsetsMarksTheCurrentOneAndReturnsTheChosenName() {
        ListView list = open("ISO-8859-1");
        assertEquals(Charset.availableCharsets().size(), list.getCount());
        // The row for the current charset is the list's checked item.
        assertEquals("ISO-8859-1", list.getItemAtPosition(list.getCheckedItemPosition()));
        assertEquals("ISO-8859-1", ((TextView) activity.findViewById(R.id.currentCharsetTV)).getText().toString());
        assertEquals("UTF-8", ((TextView) activity.findViewById(R.id.defaultCharsetTV)).getText().toString());

        tap(list, "KOI8-R");
        assertEquals(Arrays.asList("KOI8-R"), chosen);
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void theDefaultCharsetIsReturnedAsNull() {
        ListView list = open(null);
        // With no charset set, the default is already in effect, so the default button starts
        // disabled.
        assertFalse(activity.findViewById(R.id.buttonDefaultCharset).isEnabled());
        // Tapping UTF-8 reports null, the same result as the default button.
        tap(list, "UTF-8");

        open("KOI8-R");
        assertTrue(activity.findViewById(R.id.buttonDefaultCharset).isEnabled());
        activity.findViewById(R.id.buttonDefaultCharset).performClick();
        idleMainLooper();
        // One null from tapping UTF-8 and one from the default button. Each pick also closes the
        // picker.
        assertEquals(Arrays.asList(null, null), chosen);
    }
}
