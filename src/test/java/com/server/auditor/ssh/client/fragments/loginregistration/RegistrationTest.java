/*
 * Exercises LoginActivity in registration mode against the local AccountServer. The tests cover
 * creating an account and uploading its settings, a taken email that leads to login, local field
 * checks and the login link, trial registration started from the onboarding upsell, and the
 * password strength and breach checks that enable or disable the button. A new Intent with no
 * action opens registration, while the intent the upsell starts carries the trial flow. The checks
 * read result codes, result extras, the server's stored state and the app preferences after the
 * asynchronous answers arrive.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationTest extends AccountTestBase {
    /**
     * A password that passes the strength check and that the local breach range does not report,
     * used wherever registration should succeed.
     */
    private static final String STRONG = "velvet mango orbit 1987 quietly";

    /**
     * Launches with the given intent, fills both fields and presses the button. The server's
     * answer is still pending when this returns.
     */
    private LoginActivity register(Intent intent, String email, String password) {
        LoginActivity activity = launch(LoginActivity.class, intent);
        type(activity, R.id.editTextLogin, email);
        type(activity, R.id.editTextPassword, password);
        click(activity, R.id.login_button);
        return activity;
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registrationMakesTheAccountLogsInAndUploadsSettings() throws Exception {
        // A stored purchase token is expected to be cleared once registration succeeds.
        AppSettings.getInstance().getPreferences().edit().putString("sa_pro_purchase_tooken", "token-1").apply();
        LoginActivity activity = register(new Intent(), "new@example.com", STRONG);
        assertEquals(activity.getString(R.string.registration_screen), activity.getSupportActionBar().getTitle());
        waitFor(activity::isFinishing);
        // A normal registration finishes with result code 1, and the app stores the new account's
        // key.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(server.findAccount("new@example.com").apiKey, AppSettings.getInstance().getApiKey());
        assertNull(AppSettings.getInstance().getPreferences().getString("sa_pro_purchase_tooken", null));
        // The settings upload runs after the screen finishes, so it is polled for separately.
        waitFor(() -> server.getSettings("new@example.com") != null);
    }

    @Test
    public void takenEmailOffersTheLoginWithIt() throws Exception {
        server.createAccount("ann@example.com", "s3cret-pass");
        // Registering an email the server already has sets an error on the email field and offers
        // a dialog.
        LoginActivity activity = register(new Intent(), "ann@example.com", STRONG);
        waitFor(() -> activity.getString(R.string.this_email_already_used).equals(String.valueOf(error(activity, R.id.editTextLogin))));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog turns the same screen into login mode, keeping the email and
        // showing the already-have-an-account view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alreadyHaveAnAccountView).getVisibility());
        assertEquals("ann@example.com", text(activity, R.id.editTextLogin));
        assertEquals(activity.getString(R.string.login_screen), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void fieldChecksAndTheLoginLink() {
        // Field checks run one at a time: first the email error, then, once the email is filled,
        // the password error.
        LoginActivity activity = register(new Intent(), "", "");
        assertEquals(activity.getString(R.string.enter_email), error(activity, R.id.editTextLogin));
        type(activity, R.id.editTextLogin, "ann@example.com");
        click(activity, R.id.login_button);
        assertEquals(activity.getString(R.string.error_empty_password), error(activity, R.id.editTextPassword));

        // The login link finishes registration and starts a new screen with the login action.
        click(activity, R.id.alreadyHaveAnAccount);
        assertTrue(activity.isFinishing());
        assertEquals("sa_action_login", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void trialRegistrationFromTheUpsellHandsTheAccountBackUnpaid() throws Exception {
        // The upsell is opened with a future_type extra, and its start-trial button starts the
        // registration intent reused below.
        OnboardingActivity upsell = launch(OnboardingActivity.class, new Intent().putExtra("future_type", 117));
        click(upsell, R.id.onboarding_start_trial);
        Intent intent = shadowOf(upsell).getNextStartedActivityForResult().intent;
        LoginActivity activity = register(intent, "trial@example.com", STRONG);
        waitFor(activity::isFinishing);
        // A trial registration finishes with result code 2. It returns the email and password as
        // extras for the caller, marks trial_registered, and leaves the account without premium.
        assertEquals(2, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("trial@example.com", result.getStringExtra(TrialLoginActivity.EMAIL_KEY));
        assertEquals(STRONG, result.getStringExtra(TrialLoginActivity.PASSWORD));
        assertEquals(Boolean.TRUE, server.getTrialNotification("trial@example.com"));
        assertTrue(AppSettings.getInstance().getPreferences().getBoolean("trial_registered", false));
        assertFalse(AppSettings.getInstance().hasPremiumAccount());

        // With a higher minimal version, the server refuses the trial registration, the reason
        // appears on the password field, and no account is created.
        server.setMinimalVersion(3);
        LoginActivity old = register(intent, "late@example.com", STRONG);
        waitFor(() -> String.valueOf(error(old, R.id.editTextPassword)).contains("version 3"));
        assertNull(server.findAccount("late@example.com"));
    }

    @Test
    public void strengthAndBreachCheckDecideDone() throws Exception {
        // The restricted-registration variant is what the test sets up before checking strength
        // warnings and the button state.
        AppSettings.getInstance().getPreferences().edit().putString("registration_variant", "restricted-registration").apply();
        LoginActivity activity = launch(LoginActivity.class, new Intent());
        // A weak password shows the strength warning and disables the button as soon as it is
        // typed.
        type(activity, R.id.editTextPassword, "qwerty");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_strength_warning).getVisibility());
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());

        type(activity, R.id.editTextPassword, "correct horse battery staple");
        // A password that passes the strength check is still rejected once the breach check
        // reports it, and the button stays disabled.
        click(activity, R.id.check_password_hibp_events);
        waitFor(() -> activity.getString(R.string.password_was_breached_message).equals(text(activity, R.id.password_strength_warning)));
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());

        // The strong password enables the button right away, and a clean breach answer keeps it
        // enabled.
        type(activity, R.id.editTextPassword, STRONG);
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        click(activity, R.id.check_password_hibp_events);
        waitFor(() -> activity.getString(R.string.password_is_not_pwned_message).equals(text(activity, R.id.password_strength_suggestion1)));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
        // The server was asked twice, each time for the first five hex digits of the SHA-1 alone.
        assertEquals(2, server.getRequests().size());
        for (String request : server.getRequests()) assertTrue(request, request.matches("GET /range/[0-9A-F]{5}"));
    }
}
