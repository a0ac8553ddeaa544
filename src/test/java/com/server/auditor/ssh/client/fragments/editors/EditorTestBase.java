/*
 * Robolectric base for tests that start the navigation-drawer activity before each test and then
 * act on it as a user would: choosing drawer and menu items, typing into fields, tapping views
 * found by their shown text, and dragging. After each action the main looper is idled, so posted
 * work, fragment switches and dialogs finish before the next step runs. Hosts are saved and read
 * straight through the SAFactory singletons, so a test can set up data and check results without
 * the UI. Drag support has two halves that work together: Drags, a shadow of ViewCompat, records
 * the drag shadow and gives the window its local state, and drag then feeds that window hand-made
 * drag events.
 */
package com.server.auditor.ssh.client.fragments.editors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** Opens the launcher's hosts list and drives the editors the way a user does. */
public abstract class EditorTestBase {

    /**
     * Set anew by launch before each test; every helper below that finds views or clicks menu
     * items works on this instance.
     */
    protected SshNavigationDrawerActivity activity;

    @Before
    public void launch() {
        // setup runs the activity through create, start and resume, so its views exist and its
        // menus are built before the first test step.
        activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
    }

    /** Opens the drawer entry of the hosts list, which lists what is saved now. */
    protected void openHosts() {
        // Calls the activity's own selection handler with the menu item instead of clicking the
        // drawer, so the drawer never has to be opened.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.nav_hosts));
        idle();
    }

    protected void idle() {
        // Runs every task queued on the paused main looper; without it, posted fragment
        // transactions and click handlers would not yet have run when a test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(int itemId) {
        // Goes through the activity's options-menu handling, as a toolbar tap would, so items such
        // as save or new host act on whichever fragment is shown at that moment.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected View content() {
        return activity.findViewById(R.id.content_frame);
    }

    /**
     * setText fires the field's text watchers as typing would, but does not move focus.
     */
    protected void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps the shown view (of the open dialog, else of the screen) whose text is the given one. */
    protected void tap(String text) {
        // The latest dialog is searched first, and only while it is showing, so an entry in an
        // action dialog wins over the same text on the screen behind it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing()
                ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = withText(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        // Text usually sits in a plain TextView inside a clickable row, so the walk climbs parents
        // until one is clickable; if none is, the topmost view reached gets the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Depth-first search that skips hidden subtrees and returns the first shown TextView, in child
     * order, whose whole text equals the given text; a row showing "web" is not matched by "we".
     */
    protected static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Writes the host through the host manager and returns its local id, which host(long) reads
     * back; chain and tags may be null.
     */
    protected static long save(Host host, ChainingHost chain, List<TagDBModel> tags) {
        return SAFactory.getInstance().createHostManager(SAFactory.getInstance().getSyncServiceHelper())
                .createHost(host, chain, tags);
    }

    protected static Host host(long id) {
        return SAFactory.getInstance().getHostDBAdapter().getApplicationModel(id);
    }

    protected static List<Host> hosts() {
        return SAFactory.getInstance().getHostDBAdapter().getItemsForBaseAdapter();
    }

    /** The window manager's side of a drag start: keeps the app's shadow and gives the window its local state. */
    @Implements(ViewCompat.class)
    public static class Drags {
        /**
         * Written by startDragAndDrop and cleared by drag before each long press, so a null after
         * the press means no drag began.
         */
        static View.DragShadowBuilder shadow;

        @Implementation
        protected static boolean startDragAndDrop(View view, ClipData data, View.DragShadowBuilder shadow,
                                                  Object state, int flags) {
            Drags.shadow = shadow;
            // The root view's parent is the window's view root; storing the state there lets the
            // drag events dispatched to it later carry that state.
            ReflectionHelpers.callInstanceMethod(view.getRootView().getParent(), "setLocalDragState",
                    ClassParameter.from(Object.class, state));
            return true;
        }
    }

    /**
     * Long-presses the view from, and hands its window the drag events the system sends while it is
     * dragged over the views over and dropped onto the last; returns the app's drag shadow (null: no drag).
     */
    public static View.DragShadowBuilder drag(View from, View... over) {
        // Cleared first so a shadow left over from an earlier drag cannot pass for a new one.
        Drags.shadow = null;
        from.performLongClick();
        if (Drags.shadow == null) {
            return null;
        }
        Object window = from.getRootView().getParent();
        // over needs at least one view; the last one is where the drop and the end event land.
        View onto = over[over.length - 1];
        // Events follow the platform's order: started, one location per view passed, then drop and
        // ended. For drag(a, group, b) the location events reach the group and then b, and the
        // drop lands on b.
        send(window, DragEvent.ACTION_DRAG_STARTED, from);
        for (View view : over) {
            send(window, DragEvent.ACTION_DRAG_LOCATION, view);
        }
        send(window, DragEvent.ACTION_DROP, onto);
        send(window, DragEvent.ACTION_DRAG_ENDED, onto);
        return Drags.shadow;
    }

    private static void send(Object window, int action, View at) {
        int[] xy = new int[2];
        at.getLocationInWindow(xy);
        // DragEvent has no public constructor or setters, so a pooled event is obtained and its
        // action and coordinates are set by reflection.
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        // Aims at the view's centre in window coordinates: a view at x 100 with width 40 gives an
        // mX of 120.
        ReflectionHelpers.setField(event, "mX", xy[0] + at.getWidth() / 2f);
        ReflectionHelpers.setField(event, "mY", xy[1] + at.getHeight() / 2f);
        // Dispatching at the window root lets the view tree route each event to the view under the
        // point, as a real drag would.
        ReflectionHelpers.callInstanceMethod(window, "dispatchDragEvent", ClassParameter.from(DragEvent.class, event));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
