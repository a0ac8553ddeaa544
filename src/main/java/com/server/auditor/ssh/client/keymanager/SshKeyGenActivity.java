/*
 * The generate button checks the label, reads type and size from the spinner text, and runs
 * generate on a new thread. The result goes back to the UI thread, which either stores it through
 * SshKeyManagerChangeActivity.store and finishes, or re-enables the button and shows an error.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;

import java.io.ByteArrayOutputStream;

/**
 * Generates a key pair of the chosen type and size ("RSA 2048", "ECDSA 256", ...), stores it in
 * the keys table and finishes with RESULT_OK. Generation runs off the main thread.
 */
public class SshKeyGenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssh_key_gen);
        EditText labelEditText = findViewById(R.id.key_label_edit_text);
        EditText passphraseEditText = findViewById(R.id.key_passphrase_edit_text);
        Spinner typeSpinner = findViewById(R.id.key_type_spinner);
        findViewById(R.id.key_generate_button).setOnClickListener(button -> {
            String label = labelEditText.getText().toString();
            if (TextUtils.isEmpty(label)) {
                labelEditText.setError(getString(R.string.required_field));
                return;
            }
            String passphrase = passphraseEditText.getText().toString();
            // Spinner text is split on spaces: "ECDSA 256" gives type ECDSA and size 256; any
            // first word other than RSA selects ECDSA.
            String[] type = typeSpinner.getSelectedItem().toString().split(" ");
            // Disabled while the key is generated, so a second tap cannot start another thread.
            button.setEnabled(false);
            new Thread(() -> {
                SshKeyItem key = generate(label, type[0].equals("RSA") ? KeyPair.RSA : KeyPair.ECDSA,
                        Integer.parseInt(type[1]), passphrase);
                runOnUiThread(() -> {
                    if (key != null) {
                        SshKeyManagerChangeActivity.store(key);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        button.setEnabled(true);
                        labelEditText.setError(getString(R.string.key_generate_failed));
                    }
                });
            }).start();
        });
    }

    /**
     * Returns null on any exception, which the caller treats as failure.
     */
    static SshKeyItem generate(String label, int type, int size, String passphrase) {
        try {
            KeyPair pair = KeyPair.genKeyPair(new JSch(), type, size);
            ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
            ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
            // An empty passphrase writes the private key unencrypted; otherwise its UTF-8 bytes
            // encrypt it.
            pair.writePrivateKey(privateKey, TextUtils.isEmpty(passphrase) ? null : passphrase.getBytes("UTF-8"));
            // The label becomes the public key's comment; the trim below removes surrounding
            // whitespace such as a final line break.
            pair.writePublicKey(publicKey, label);
            return new SshKeyItem(label, privateKey.toString("UTF-8"), publicKey.toString("UTF-8").trim(),
                    passphrase);
        } catch (Exception e) {
            return null;
        }
    }
}
