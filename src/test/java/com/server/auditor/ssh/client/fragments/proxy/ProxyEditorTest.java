/*
 * Drives the proxy editor fragment inside the navigation drawer activity under Robolectric. Each
 * test types into its fields, clicks the toolbar save item and checks the Proxy handed to the
 * selection listener. open rebuilds the activity and clears result for every scenario, so
 * assertions only see what the latest save produced. save and pickRow drain the main looper so
 * that posted UI work has finished before anything is checked. The tests cover choosing a key or a
 * saved identity from a list, host and port validation with per-type default ports, and how the
 * save icon is drawn while the host is invalid.
 */
package com.server.auditor.ssh.client.fragments.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProxyEditorTest {

    private SshNavigationDrawerActivity activity;
    /**
     * Set by the listener on each accepted save and left null when validation rejects the input,
     * which hostAndPortRules relies on.
     */
    private Proxy result;

    private void open(Proxy proxy) {
        // Cleared before each open so a proxy from an earlier editor cannot satisfy the next
        // assertions.
        result = null;
        activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        // A null proxy opens a blank editor; a non-null one prefills the fields and switches the
        // title to the edit string, as checked in hostAndPortRules.
        CreateProxyFragment editor = CreateProxyFragment.newInstance(proxy, true);
        editor.setOnProxySelectedListener(chosen -> result = chosen);
        activity.showFragment(editor);
        // Lets the fragment transaction run so the editor's views exist before findViewById is
        // called.
        ShadowLooper.idleMainLooper();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.save);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts the picker's row count before clicking, so a wrong count fails here rather than
     * showing up as a wrong selection; it always takes the first row.
     */
    private void pickRow(int expectedRows) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(expectedRows, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void picksAKeyAndASavedIdentityWithSharedOnesHidden() {
        // Two identities are stored, but pickRow(1) below expects only one to be listed: the one
        // built with true as its last argument is left out.
        IdentityDBModel work = new IdentityDBModel("alice", "pw", "Work", false);
        work.setVisible(true);
        IdentityDBModel team = new IdentityDBModel("team", "pw", "Team", true);
        team.setVisible(true);
        SAFactory.getInstance().getIdentityApiAdapter().postItem(work);
        SAFactory.getInstance().getIdentityApiAdapter().postItem(team);
        SAFactory.getInstance().getStorageKeysHelper().add(new SshKeyItem("laptop", "private", "public", null));
        open(null);

        activity.findViewById(R.id.ssh_key_button).performClick();
        pickRow(1);
        assertEquals("laptop", ((TextView) activity.findViewById(R.id.ssh_key_button)).getText().toString());
        field(R.id.username_edit_text).setText("bob");
        field(R.id.editForHostOfProxy).setText("proxy.example");
        // The first save builds an identity from the typed username and the chosen key.
        save();
        assertEquals("bob", result.getIdentity().getUsername());
        assertEquals("laptop", result.getIdentity().getSshKey().getLabel());

        // The second scenario starts a fresh editor and picks a saved identity instead of a key.
        open(null);
        activity.findViewById(R.id.identity_choose_button).performClick();
        pickRow(1);
        assertEquals("Work", ((TextView) activity.findViewById(R.id.identity_choose_button)).getText().toString());
        field(R.id.editForHostOfProxy).setText("proxy.example");
        save();
        // With no type chosen and the port left empty, the defaults are http and port 3128.
        assertEquals(ProxyType.http, result.getType());
        assertEquals(3128, result.getPort());
        assertEquals("Work", result.getIdentity().getTitle());
    }

    /**
     * Draws the save menu icon into a 48x48 bitmap and reads the centre pixel, so the assertion
     * checks the tint and alpha the drawable actually carries.
     */
    private int saveIconPixel() {
        Drawable icon = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.save).getIcon();
        Bitmap shown = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(shown));
        return shown.getPixel(24, 24);
    }

    /**
     * NATIVE graphics mode is needed so that drawing the icon produces real pixel values.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveIconShowsInTheToolbarColourAndDimmedWhileTheHostIsInvalid() {
        open(null);
        field(R.id.editForHostOfProxy).setText("bad host!");
        // Idling runs the text change handling that updates the menu icon before it is sampled.
        ShadowLooper.idleMainLooper();
        // Same colour as the valid case below, but with alpha 0x80 instead of 0xFF.
        assertEquals(0x80FFFFFF, saveIconPixel());
        field(R.id.editForHostOfProxy).setText("proxy.example");
        ShadowLooper.idleMainLooper();
        assertEquals(0xFFFFFFFF, saveIconPixel());
    }

    @Test
    public void hostAndPortRules() {
        open(null);
        // Saving with an empty host gives the required-field error before any format check is
        // made.
        save();
        assertEquals(activity.getString(R.string.required_field), field(R.id.editForHostOfProxy).getError().toString());
        field(R.id.editForHostOfProxy).setText("bad host!");
        save();
        assertEquals(activity.getString(R.string.error_incorrect_format), field(R.id.editForHostOfProxy).getError().toString());
        field(R.id.editForHostOfProxy).setText("proxy.example");
        field(R.id.editForPortOfProxy).setText("65536");
        save();
        assertEquals(activity.getString(R.string.error_incorrect_port), field(R.id.editForPortOfProxy).getError().toString());
        // None of the three rejected saves reached the listener.
        assertNull(result);
        ((Spinner) activity.findViewById(R.id.choose_proxy_type)).setSelection(1);
        // Spinner index 1 selects socks; with the port cleared, the socks default of 1080 applies
        // and no identity is attached.
        field(R.id.editForPortOfProxy).setText("");
        save();
        assertEquals(ProxyType.socks, result.getType());
        assertEquals(1080, result.getPort());
        assertNull(result.getIdentity());

        // Editing an existing socks4 proxy: clearing the stored 9050 makes the save fall back to
        // 1080 rather than keep the old port.
        open(new Proxy(ProxyType.socks4, "old.example", 9050, null));
        assertEquals(activity.getString(R.string.proxy_edit), activity.getTitle().toString());
        assertEquals("9050", field(R.id.editForPortOfProxy).getText().toString());
        field(R.id.editForPortOfProxy).setText("");
        save();
        assertEquals(ProxyType.socks4, result.getType());
        assertEquals(1080, result.getPort());
    }
}
