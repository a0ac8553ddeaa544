/*
 * Exercises LoginActivity against the local AccountServer from AccountTestBase. The tests cover a
 * successful login, local field checks, refusals carrying the server's reason, the two-factor
 * dialog, password reset, the team-member confirmation screen, the purchase upload for an already
 * logged-in user, and Google sign-in. Each test seeds the server or the preferences, fills the
 * form through the base helpers, and then polls with waitFor until the asynchronous answer shows
 * up as a field error, a dialog, a started activity or a finishing screen. The stored API key read
 * through AppSettings is the main sign of whether a login actually completed.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class LoginTest extends AccountTestBase {

    /**
     * Opens the screen in login mode with the sa_action_login action, fills both fields and
     * presses the button. The server's answer is still pending when this returns.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity activity = launchLogin("sa_action_login");
        type(activity, R.id.editTextLogin, email);
        type(activity, R.id.editTextPassword, password);
        click(activity, R.id.login_button);
        return activity;
    }

    /**
     * Null until a login completes and stores the account's key.
     */
    private String apiKey() {
        return AppSettings.getInstance().getApiKey();
    }

    @Test
    public void loginStoresTheAccountKeyAndFinishes() throws Exception {
        String key = server.createAccount("ann@example.com", "s3cret-pass");
        LoginActivity activity = logIn("ann@example.com", "s3cret-pass");
        // The action bar title confirms that the action put the screen into login mode rather than
        // registration.
        assertEquals(activity.getString(R.string.login_screen), activity.getSupportActionBar().getTitle());
        waitFor(activity::isFinishing);
        assertEquals(key, apiKey());
        // A successful login finishes with RESULT_FIRST_USER as its result code.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }

    @Test
    public void fieldChecksShowTheirErrorsAndSendNothing() throws Exception {
        // With both fields empty, each field gets its own error from the local checks.
        LoginActivity activity = logIn("", "");
        assertEquals(activity.getString(R.string.enter_email), error(activity, R.id.editTextLogin));
        assertEquals(activity.getString(R.string.error_empty_password), error(activity, R.id.editTextPassword));
        // A malformed email is rejected locally with the format error, and the screen stays open.
        type(activity, R.id.editTextLogin, "not-an-email");
        type(activity, R.id.editTextPassword, "x");
        click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.error_incorrect_format), error(activity, R.id.editTextLogin));
        assertFalse(activity.isFinishing());
        // A request that the checks let through would reach the server before this one, which they pass.
        server.createAccount("ann@example.com", "s3cret-pass");
        type(activity, R.id.editTextLogin, "ann@example.com");
        click(activity, R.id.login_button);
        String wrong = activity.getString(R.string.error_wrong_login_password);
        waitFor(() -> wrong.equals(String.valueOf(error(activity, R.id.editTextPassword))));
        // Exactly one request was recorded, which proves the earlier invalid attempts never left
        // the device.
        assertEquals(Collections.singletonList("POST /api/v1/login/"), server.getRequests());
    }

    @Test
    public void refusedLoginsShowTheServersReason() throws Exception {
        server.createAccount("ann@example.com", "s3cret-pass");
        // A wrong password is reported on the password field, and no key is stored.
        LoginActivity activity = logIn("ann@example.com", "wrong");
        String wrong = activity.getString(R.string.error_wrong_login_password);
        waitFor(() -> wrong.equals(String.valueOf(error(activity, R.id.editTextPassword))));
        assertNull(apiKey());

        // Raising the server's minimal version makes it refuse even the right password. The
        // refusal's text, which names the version, is shown as the password error.
        server.setMinimalVersion(5);
        type(activity, R.id.editTextPassword, "s3cret-pass");
        click(activity, R.id.login_button);
        waitFor(() -> String.valueOf(error(activity, R.id.editTextPassword)).contains("version 5"));
        assertNull(apiKey());
    }

    @Test
    public void twoFactorCodeIsAskedAndAWrongOneShown() throws Exception {
        String key = server.createAccount("ann@example.com", "s3cret-pass");
        // With two-factor enabled, the password alone only leads to a code dialog.
        server.enableTwoFactor("ann@example.com", "123456");
        LoginActivity activity = logIn("ann@example.com", "s3cret-pass");
        // Waits for a dialog that actually holds the code field, since another dialog could be the
        // latest one while the request is in flight.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialog) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = dialog.findViewById(R.id.editTextDialog);
        // A wrong code leaves the dialog in place with an error on the field and no key stored.
        // The same dialog then accepts the right code.
        code.setText("000000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> code.getError() != null);
        assertNull(apiKey());
        code.setText("123456");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(key, apiKey());
    }

    @Test
    public void resetKeepsTheDialogUntilTheEmailIsValid() throws Exception {
        server.createAccount("ann@example.com", "s3cret-pass");
        LoginActivity activity = launchLogin("sa_action_login");
        // The partial text in the login field is carried over into the reset dialog.
        type(activity, R.id.editTextLogin, "ann@");
        click(activity, R.id.buttonForgotPassword);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.editTextDialog);
        assertEquals("ann@", email.getText().toString());
        // An invalid email keeps the dialog open, with no request sent. Once the email is valid,
        // the positive button closes it, the request goes out, and a toast plus a server-side
        // reset token confirm it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        email.setText("ann@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> activity.getString(R.string.toast_password_reset_instructions).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.getResetToken("ann@example.com"));
    }

    @Test
    public void teamMemberWithUnsyncedDataConfirmsBeforeTheLoginEnds() throws Exception {
        String key = server.createAccount("ann@example.com", "s3cret-pass");
        // Membership in a team plus a locally stored group counts as unsynced data, so the login
        // stops and opens TeamLoginActivity for confirmation before storing the key.
        server.addTeamMember("ops", "ann@example.com", "laptop", "ssh-ed25519 AAAA ann");
        ContentValues group = new ContentValues();
        group.put("title", "Work");
        // Writes a row straight into the groups table, bypassing the app's own screens.
        DatabaseProvider.getInstance().getStore().insert("groups", group);
        LoginActivity activity = logIn("ann@example.com", "s3cret-pass");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TeamLoginActivity.class.getName(), started.getComponent().getClassName());
        assertNull(apiKey());

        // Cancelling the confirmation leaves the screen open and the key unset.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(activity.isFinishing());
        assertNull(apiKey());

        // Logging in again brings the confirmation back. RESULT_OK then finishes the login and
        // stores the key.
        click(activity, R.id.login_button);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(key, apiKey());
    }

    @Test
    public void loggedInUserWithAPurchaseGetsTheSubscriptionUpdated() throws Exception {
        String key = server.createAccount("ann@example.com", "s3cret-pass");
        // Stores the key along with a purchase token and SKU under the app's own preference names,
        // so the app sees a logged-in user with a purchase.
        AppSettings.getInstance().getPreferences().edit().putString("api_key", key)
                .putString("sa_pro_purchase_tooken", "token-1").putString("sa_pro_subscription_sku", "premium_yearly").apply();
        // With no action, this logged-in state makes the screen finish at once. The purchase is
        // still sent to the server in the background.
        LoginActivity activity = launchLogin(null);
        assertTrue(activity.isFinishing());
        waitFor(() -> server.getPurchase("ann@example.com") != null);
        assertEquals("token-1", server.getPurchase("ann@example.com").get("purchase_token").getAsString());
        // Sending the purchase does not mark the account premium in the local settings.
        assertFalse(AppSettings.getInstance().hasPremiumAccount());
    }

    @Test
    public void googleSignInAsksForTheEncryptionPasswordOfThatAccount() {
        // This welcome variant is what the test sets up before expecting the Google sign-in
        // button.
        AppSettings.getInstance().getPreferences().edit().putString("welcome_screen_variant", "newWelcomeWithGoogle").apply();
        LoginActivity activity = launchLogin("sa_action_login");
        // The sign-in account is picked in advance, so the sign-in activity's result below
        // resolves to it.
        GoogleSignIn.pickAccount(new GoogleSignInAccount("gina@example.com", "id-token-1"));
        click(activity, R.id.google_sign_in_button);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        idle();
        // After Google sign-in in login mode, the email is filled in and locked, the button reads
        // Done, the Google button is hidden, and the title asks for the encryption password.
        EditText login = activity.findViewById(R.id.editTextLogin);
        assertEquals("gina@example.com", login.getText().toString());
        assertFalse(login.isEnabled());
        assertEquals(activity.getString(R.string.done), ((Button) activity.findViewById(R.id.login_button)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.google_sign_in_button).getVisibility());
        assertEquals(activity.getString(R.string.enter_encryption_password_title), activity.getSupportActionBar().getTitle());

        FirebaseAuth.getInstance().signOut();
        // After signing out, a launch with no action goes to registration. The same Google flow
        // now asks to set an encryption password and shows the password requirement note.
        LoginActivity registration = launchLogin(null);
        click(registration, R.id.google_sign_in_button);
        shadowOf(registration).receiveResult(shadowOf(registration).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(registration.findViewById(R.id.editTextLogin).isEnabled());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.password_requirement_note).getVisibility());
        assertEquals(registration.getString(R.string.set_encryption_password_title), registration.getSupportActionBar().getTitle());
    }
}
