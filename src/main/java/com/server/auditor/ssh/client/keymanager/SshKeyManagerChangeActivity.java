/*
 * One form serves both actions and only the title differs. On import the file text fills the
 * private key field and the file's name fills the label, then save runs as if Save were tapped.
 * save requires a label and parses the key with JSch, and store is shared with SshKeyGenActivity.
 */
package com.server.auditor.ssh.client.keymanager;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Adds an SSH key: action "new" takes a pasted key, action "import" reads the key file of the
 * intent's data and saves it at once. A saved key finishes the screen with RESULT_OK.
 */
public class SshKeyManagerChangeActivity extends AppCompatActivity {

    private EditText labelEditText;
    private EditText privateKeyEditText;
    private EditText publicKeyEditText;
    private EditText passphraseEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_change);
        labelEditText = findViewById(R.id.key_label_edit_text);
        privateKeyEditText = findViewById(R.id.key_private_edit_text);
        publicKeyEditText = findViewById(R.id.key_public_edit_text);
        passphraseEditText = findViewById(R.id.key_passphrase_edit_text);
        findViewById(R.id.key_save_button).setOnClickListener(v -> save());
        boolean importing = "import".equals(getIntent().getAction());
        ((TextView) findViewById(R.id.key_screen_title)).setText(importing ? R.string.import_key : R.string.paste_new_ssh_key);
        // Runs only on first creation, so a recreated screen does not read and save the file
        // again; without data there is nothing to import.
        if (importing && savedInstanceState == null && getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole stream in 8 KB chunks; the loop ends when read returns -1 at end
                // of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                privateKeyEditText.setText(out.toString("UTF-8").trim());
                labelEditText.setText(displayName(uri));
                // If save rejects the key, its error stays on the form and the loaded text remains
                // for editing.
                save();
            } catch (Exception e) {
                // Any exception, including one from a null stream, shows the read error.
                privateKeyEditText.setError(getString(R.string.key_read_failed));
            }
        }
    }

    private String displayName(Uri uri) {
        // The provider's display name is preferred; a null cursor, an empty result or a runtime
        // failure falls back to the URI's last path segment.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** Checks the key with JSch; a missing public key is derived from the private one when readable. */
    private void save() {
        String label = labelEditText.getText().toString();
        String privateKey = privateKeyEditText.getText().toString().trim();
        String publicKey = publicKeyEditText.getText().toString().trim();
        String passphrase = passphraseEditText.getText().toString();
        if (TextUtils.isEmpty(label)) {
            labelEditText.setError(getString(R.string.required_field));
            return;
        }
        try {
            KeyPair pair = KeyPair.load(new JSch(), privateKey.getBytes("UTF-8"),
                    TextUtils.isEmpty(publicKey) ? null : publicKey.getBytes("UTF-8"));
            // Derived only when no public key was entered and the key is unencrypted or the
            // passphrase decrypts it; with a wrong passphrase the key is still stored with an
            // empty public key.
            if (TextUtils.isEmpty(publicKey) && (!pair.isEncrypted() || pair.decrypt(passphrase))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                pair.writePublicKey(out, label);
                publicKey = out.toString("UTF-8").trim();
            }
        } catch (Exception e) {
            // A parse or encoding failure stops the save and leaves the screen open.
            privateKeyEditText.setError(getString(R.string.key_invalid));
            return;
        }
        // The private key is stored as entered, trimmed, not as JSch would write it.
        store(new SshKeyItem(label, privateKey, publicKey, passphrase));
        setResult(RESULT_OK);
        finish();
    }

    static void store(SshKeyItem key) {
        SAFactory.getInstance().getStorageKeysHelper().add(key);
    }
}
