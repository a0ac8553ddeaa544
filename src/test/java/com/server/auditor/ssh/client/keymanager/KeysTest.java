/*
 * Drives the key manager screen from the drawer's floating action menu. Each action's click is
 * read back as the intent it started; the test runs that intent as its own activity and feeds the
 * result back to the keys screen with receiveResult. Keys are checked in storage through
 * SAFactory's keys helper and parsed back with JSch to confirm they form real key pairs. Covers
 * generating a key, pasting a private key with validation, and importing one from a file URI.
 */
package com.server.auditor.ssh.client.keymanager;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private SshNavigationDrawerActivity activity;

    private void openKeys() {
        activity = Robolectric.setupActivity(SshNavigationDrawerActivity.class);
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(R.id.nav_keys));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the action whose label equals the given string resource and returns the next intent
     * that was started; if no label matches, nothing is clicked.
     */
    private Intent clickAction(int titleRes) {
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton && activity.getString(titleRes)
                    .equals(((FloatingActionButton) menu.getChildAt(i)).getLabelText())) {
                menu.getChildAt(i).performClick();
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The started intent is not launched on its own, so building the activity with it runs the
     * screen the app asked for.
     */
    private <T extends Activity> T run(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Counts rows in the list adapter, that is what the screen shows, as opposed to what storage
     * holds.
     */
    private int listed() {
        return ((ListView) activity.findViewById(R.id.listViewWithItems)).getAdapter().getCount();
    }

    private List<SshKeyItem> keys() {
        return SAFactory.getInstance().getStorageKeysHelper().getStorageKeysItemListView();
    }

    @Test
    public void generatesAndStoresAKeyPair() throws Exception {
        openKeys();
        Intent intent = clickAction(R.string.generate_new_ssh_key);
        SshKeyGenActivity generator = run(SshKeyGenActivity.class, intent);
        type(generator, R.id.key_label_edit_text, "laptop");
        ((Spinner) generator.findViewById(R.id.key_type_spinner)).setSelection(2);
        // Spinner index 2 was selected above; the assertion below expects it to produce an ECDSA
        // key.
        generator.findViewById(R.id.key_generate_button).performClick();
        // Generation finishes in the background: polls up to 200 times at 50 ms, about 10 s,
        // idling the main looper so the completion can finish the activity.
        for (int i = 0; i < 200 && !generator.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(RESULT_OK, shadowOf(generator).getResultCode());
        SshKeyItem key = keys().get(0);
        assertEquals("laptop", key.getLabel());
        // Loading the stored texts with JSch confirms they parse as a key pair of the chosen type.
        KeyPair pair = KeyPair.load(new JSch(), key.getPrivateKey().getBytes("UTF-8"), key.getPublicKey().getBytes("UTF-8"));
        assertEquals(KeyPair.ECDSA, pair.getKeyType());

        // The list updates only when the result comes back to the keys screen.
        shadowOf(activity).receiveResult(intent, RESULT_OK, null);
        assertEquals(1, listed());
    }

    @Test
    public void pastesAndImportsKeys() throws Exception {
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        // A real RSA private key in the text JSch writes, used both for pasting and for importing.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(privateKey);
        openKeys();

        Intent paste = clickAction(R.string.paste_new_ssh_key);
        assertEquals("new", paste.getAction());
        SshKeyManagerChangeActivity editor = run(SshKeyManagerChangeActivity.class, paste);
        type(editor, R.id.key_label_edit_text, "pasted");
        type(editor, R.id.key_private_edit_text, "not a key");
        // Invalid key text is rejected: the editor stays open and nothing is stored.
        editor.findViewById(R.id.key_save_button).performClick();
        assertFalse(editor.isFinishing());
        assertTrue(keys().isEmpty());
        type(editor, R.id.key_private_edit_text, privateKey.toString("UTF-8"));
        editor.findViewById(R.id.key_save_button).performClick();
        assertEquals(RESULT_OK, shadowOf(editor).getResultCode());
        // The public key is derived from the pasted private key.
        assertTrue(keys().get(0).getPublicKey().startsWith("ssh-rsa "));
        shadowOf(activity).receiveResult(paste, RESULT_OK, null);
        assertEquals(1, listed());

        // The file is written to the cache directory; its name becomes the imported key's label.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "id_imported");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(privateKey.toByteArray());
        }
        Intent pick = clickAction(R.string.import_key);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returning a picked file makes the keys screen start the change activity with the
        // "import" action.
        shadowOf(activity).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals("import", forward.getAction());
        SshKeyManagerChangeActivity importer = run(SshKeyManagerChangeActivity.class, forward);
        // The importer saves without further input, so its result is already OK right after setup.
        assertEquals(RESULT_OK, shadowOf(importer).getResultCode());
        // The imported key is the second stored one, at index 1.
        assertEquals("id_imported", keys().get(1).getLabel());
        shadowOf(activity).receiveResult(forward, RESULT_OK, null);
        assertEquals(2, listed());
    }
}
