/*
 * Tests the list-based tag picker. It has a filter box, a create dialog, an add menu that returns
 * the chosen tags, a delete menu with an undo snackbar, and renaming by long press when opened
 * from the drawer's Tags entry. open gives the picker every non-deleted tag plus the ones to start
 * selected. The listener collects selected titles on add and all titles on delete. rows reads the
 * adapter in display order, which reflects the current filter. stored reads the database back
 * sorted.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TagManagerFragmentTest {

    private final SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
    private final List<String> added = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    private ListView list;

    private TagDBModel tag(String title) {
        TagDBModel tag = new TagDBModel(title);
        SAFactory.getInstance().getTagDBHelper().add(tag);
        return tag;
    }

    private void open(List<TagDBModel> preselected) {
        TagManagerFragment picker = new TagManagerFragment();
        picker.setItems(SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted());
        picker.setData(new TagManagerFragment.OnTagsChangeListener() {
            @Override
            public void onTagsAdded(List<TagDBModel> tags) {
                // Only selected tags are recorded. The added list is sorted before it is checked,
                // since the callback's order is not fixed.
                for (TagDBModel t : tags) if (t.isSelected()) added.add(t.getTitle());
            }

            @Override
            public void onTagsDeleted(List<TagDBModel> tags) {
                for (TagDBModel t : tags) deleted.add(t.getTitle());
            }
        }, preselected);
        picker.showIn(activity.getSupportFragmentManager());
        idleMainLooper();
        list = activity.findViewById(R.id.listViewWithItems);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(((TagDBModel) list.getItemAtPosition(i)).getTitle());
        return rows;
    }

    private List<String> stored() {
        List<String> titles = new ArrayList<>();
        for (TagDBModel t : SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted()) titles.add(t.getTitle());
        Collections.sort(titles);
        return titles;
    }

    private void tap(String title) {
        // The index comes from the rows shown now, so tapping while a filter is active must use a
        // title that the filter still shows.
        list.performItemClick(null, rows().indexOf(title), 0);
    }

    /**
     * Types the given text into the latest dialog and presses OK. The dialog is returned so a
     * caller can check whether it stayed open after a refused name.
     */
    private AlertDialog confirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        return dialog;
    }

    @Test
    public void searchSelectCreateAndReturnTheChosenTags() {
        TagDBModel test = tag("test");
        tag("prod");
        tag("private");
        open(Collections.singletonList(test));

        EditText search = activity.findViewById(R.id.editTextTagsFilter);
        search.setText("pr");
        // "pr" matches both "prod" and "private". Tapping "prod" while filtered still selects it.
        assertEquals(2, list.getCount());
        tap("prod");
        search.setText("dev");
        assertEquals(0, list.getCount());
        // With nothing matching, the create button opens a dialog prefilled with the filter text
        // "dev".
        activity.findViewById(R.id.floating_action_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("dev", ((EditText) dialog.findViewById(R.id.editTextDialog)).getText().toString());
        confirm("dev");
        // Creating a tag clears the filter, so all four tags show again.
        assertEquals("", search.getText().toString());
        assertEquals(4, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.add);
        idleMainLooper();
        Collections.sort(added);
        // "dev" is selected when it is created, "prod" was tapped, and "test" started selected.
        // "private" is stored but was never chosen, so it is not returned.
        assertEquals(Arrays.asList("dev", "prod", "test"), added);
        assertEquals(Arrays.asList("dev", "private", "prod", "test"), stored());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void deleteGoesToTheDatabaseOnlyWhenNotUndone() {
        TagDBModel prod = tag("prod");
        tag("test");
        SAFactory.getInstance().getTagHostsHelper().add(new TagHostDBModel(prod.getIdInDatabase(), 7));
        open(Collections.emptyList());

        tap("prod");
        shadowOf(activity).clickMenuItem(R.id.delete);
        idleMainLooper();
        // Deleting only hides the row at first. Nothing is removed from the database while the
        // snackbar offers undo.
        assertEquals(Collections.singletonList("test"), rows());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Undo is pressed, then idling five seconds lets the snackbar's timeout pass. The row is
        // back and both tags remain stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.getCount());
        assertEquals(Arrays.asList("prod", "test"), stored());

        // No tap comes before this delete, so "prod" stayed selected through the undo. With no
        // undo this time, the wait lets the delete reach the database and remove its host link
        // too.
        shadowOf(activity).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList("test"), stored());
        assertTrue(SAFactory.getInstance().getTagHostsHelper().getItemListWhichNotDeleted().isEmpty());
        // The listener hears of the delete only once, even though the menu was pressed twice.
        assertEquals(Collections.singletonList("prod"), deleted);
    }

    @Test
    public void renameUpdatesTheRowAndRefusesATakenName() {
        TagDBModel prod = tag("prod");
        tag("test");
        // Opens the picker from the drawer's Tags entry, where a long press on a row starts a
        // rename.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.nav_tags));
        idleMainLooper();
        list = activity.findViewById(R.id.listViewWithItems);
        assertEquals(Arrays.asList("prod", "test"), rows());

        list.getOnItemLongClickListener().onItemLongClick(list, null, rows().indexOf("prod"), 0);
        AlertDialog dialog = confirm("test");
        // "test" already exists, so the rename is refused and the dialog stays open. Confirming it
        // again with "live" is accepted.
        assertTrue(dialog.isShowing());
        confirm("live");
        // The row's header text is rebuilt through the adapter, which shows the list itself now
        // shows the new name.
        assertEquals("live", ((TextView) list.getAdapter().getView(rows().indexOf("live"), null, list)
                .findViewById(R.id.header_text)).getText().toString());
        assertEquals("live", SAFactory.getInstance().getTagDBHelper().getItemByLocalId(prod.getIdInDatabase()).getTitle());
    }
}
