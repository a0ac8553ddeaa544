/*
 * Tests the newer tag selector, a RecyclerView with a create button and rows that slide left to
 * show action buttons. Tags and a tag-to-host link are seeded through the SAFactory helpers. The
 * listener records each callback as a string in events, so a single assertion checks both order
 * and content. stored reads the database back as sorted titles, so the database's own order does
 * not matter.
 */
package com.server.auditor.ssh.client.fragments.editors.choisemanagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModernTagManagerFragmentTest {

    private final SshNavigationDrawerActivity activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
    private final List<String> events = new ArrayList<>();
    private RecyclerView list;

    private TagDBModel tag(String title) {
        TagDBModel tag = new TagDBModel(title);
        SAFactory.getInstance().getTagDBHelper().add(tag);
        return tag;
    }

    private List<String> stored() {
        List<String> titles = new ArrayList<>();
        for (TagDBModel t : SAFactory.getInstance().getTagDBHelper().getItemListWhichNotDeleted()) titles.add(t.getTitle());
        Collections.sort(titles);
        return titles;
    }

    /**
     * Down time and event time are both now, so each event looks like a new one. The event is
     * recycled after dispatch because obtain takes it from a shared pool. The list is then drawn
     * into a scratch bitmap, so work done during drawing, such as moving a swiped row, happens as
     * it would on screen. createBitmap throws on a zero size, so the list must already be laid
     * out.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        idleMainLooper();
    }

    /** Swipes the row left until its buttons show, then taps the one at the given distance from its right edge. */
    private void swipeAndTap(int position, int fromRight) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, row.getRight() - 10, y);
        for (int dx = 40; dx <= 480; dx += 40) touch(MotionEvent.ACTION_MOVE, row.getRight() - 10 - dx, y);
        touch(MotionEvent.ACTION_UP, row.getRight() - 490, y);
        touch(MotionEvent.ACTION_DOWN, row.getRight() - fromRight, y);
        touch(MotionEvent.ACTION_UP, row.getRight() - fromRight, y);
    }

    @Test
    public void selectCreateAndSwipeToDeleteTags() {
        TagDBModel prod = tag("prod");
        tag("test");
        // Links "prod" to host id 7, so the test can later check that deleting the tag also
        // removes its host links.
        SAFactory.getInstance().getTagHostsHelper().add(new TagHostDBModel(prod.getIdInDatabase(), 7));
        ModernTagManagerFragment selector = new ModernTagManagerFragment();
        selector.setData(new ModernTagManagerFragment.OnTagListener() {
            @Override
            public void onTagsSelected(List<TagDBModel> tags) {
                // The callback receives the whole list, so only tags marked selected are recorded.
                for (TagDBModel t : tags) if (t.isSelected()) events.add("selected " + t.getTitle());
            }

            @Override
            public void onTagUpdated(TagDBModel tag) {
                events.add("updated " + tag.getTitle());
            }

            @Override
            public void onTagDeleted(TagDBModel tag) {
                events.add("deleted " + tag.getTitle());
            }
        }, Collections.singletonList(prod));
        activity.showFragment(selector);
        idleMainLooper();
        list = activity.findViewById(R.id.tags_recycler_view);
        // "prod" was passed in as already chosen, so its row shows the selection icon from the
        // start.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.selection_icon).getVisibility());

        // Tapping the "test" row selects it, and the callback reports both selected tags with
        // "prod" first.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("selected prod", "selected test"), events);

        // The create button opens a dialog. Confirming "dev" adds a row and stores the tag.
        activity.findViewById(R.id.tags_fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText("dev");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("dev", "prod", "test"), stored());

        events.clear();
        // Row 0 is still "prod" after "dev" was added, so a new tag does not go to the top of the
        // list.
        swipeAndTap(0, 100);
        assertEquals(Collections.singletonList("deleted prod"), events);
        assertEquals(Arrays.asList("dev", "test"), stored());
        // Deleting the tag also removed its link to host 7.
        assertTrue(SAFactory.getInstance().getTagHostsHelper().getItemListWhichNotDeleted().isEmpty());
    }
}
