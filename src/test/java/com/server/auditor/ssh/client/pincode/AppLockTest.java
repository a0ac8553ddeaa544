/*
 * Checks the two app-lock screens against lock values written straight into the app preferences
 * through store. The PIN test shows that no lock is on until a PIN is stored, and that a PIN alone
 * does not count as a pattern lock. It then opens the PIN screen in confirm mode, where only the
 * stored PIN finishes it with RESULT_OK. The pattern test stores a cell sequence and shows that
 * only those cells tapped in that order are accepted.
 */
package com.server.auditor.ssh.client.pincode;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private void store(String key, String value) {
        // commit writes synchronously, so the very next LockChecker call already sees the value;
        // apply could leave the check racing the write.
        AppSettings.getInstance().getPreferences().edit().putString(key, value).commit();
    }

    @Test
    public void pinScreenConfirmsOnlyTheStoredPin() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test fresh preferences, so this holds only because nothing has
        // been stored yet in this test.
        assertFalse(LockChecker.isLockEnabled(context));
        store(LockChecker.PIN_KEY, "1234");
        assertTrue(LockChecker.isLockEnabled(context));
        assertFalse(LockChecker.isPatternLockEnabled(context));

        PinScreenActivity screen = Robolectric.buildActivity(PinScreenActivity.class,
                new Intent("pin_screen_action_confirm")).setup().get();
        EditText pin = screen.findViewById(R.id.pin_edit_text);
        // A wrong PIN must leave the screen open, set no RESULT_OK and empty the field for the
        // next try.
        pin.setText("4321");
        screen.findViewById(R.id.pin_ok_button).performClick();
        assertFalse(screen.isFinishing());
        assertNotEquals(RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("", pin.getText().toString());
        // The stored "1234" finishes the screen with RESULT_OK, which is what a caller waiting on
        // confirmation acts on.
        pin.setText("1234");
        screen.findViewById(R.id.pin_ok_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void patternScreenConfirmsOnlyTheStoredSequence() {
        store(LockChecker.PATTERN_KEY, "048");
        assertTrue(LockChecker.isPatternLockEnabled(RuntimeEnvironment.getApplication()));
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN).putExtra("theme_id", 1)).setup().get();
        ViewGroup grid = screen.findViewById(R.id.pattern_grid);
        // Tapping 8, 4, 0 hits the stored cells in reverse, so order matters and this attempt is
        // rejected with the screen still open.
        grid.getChildAt(8).performClick();
        grid.getChildAt(4).performClick();
        grid.getChildAt(0).performClick();
        screen.findViewById(R.id.pattern_ok_button).performClick();
        assertFalse(screen.isFinishing());
        // This second try is accepted, which also shows that the failed attempt cleared the
        // earlier taps rather than adding to them.
        for (int cell : new int[]{0, 4, 8}) {
            grid.getChildAt(cell).performClick();
        }
        screen.findViewById(R.id.pattern_ok_button).performClick();
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
    }
}
