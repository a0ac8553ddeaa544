/*
 * Compares the typed PIN with the one LockChecker returns each time OK is pressed. A match sets
 * RESULT_OK and finishes. A mismatch, or no stored PIN at all (null), empties the field and shows
 * the wrong-PIN error while the screen stays open.
 */
package com.server.auditor.ssh.client.pincode;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;

/**
 * Confirms the app PIN (action "pin_screen_action_confirm"). Finishes with RESULT_OK only when the
 * typed PIN equals the stored one; a wrong PIN clears the field and keeps the screen open.
 */
public class PinScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_screen);
        EditText pinEditText = findViewById(R.id.pin_edit_text);
        findViewById(R.id.pin_ok_button).setOnClickListener(v -> {
            // Read on every press rather than once, so the comparison always uses the PIN stored
            // at that moment.
            String pin = LockChecker.getPin(this);
            if (pin != null && pin.equals(pinEditText.getText().toString())) {
                setResult(RESULT_OK);
                finish();
            } else {
                pinEditText.setText("");
                pinEditText.setError(getString(R.string.lock_wrong_pin));
            }
        });
    }
}
