/*
 * An activity with no behaviour of its own; its companion constants are the intent extra keys for
 * a trial account's email and password.
 */
package com.server.auditor.ssh.client.onboarding

import androidx.appcompat.app.AppCompatActivity

/** The trial screen; a trial registration hands the new account's email and password back under these keys. */
class TrialLoginActivity : AppCompatActivity() {
    companion object {
        const val EMAIL_KEY = "trial_email"
        const val PASSWORD = "trial_password"
    }
}
