/*
 * Reads the store's unsynced count and shows it in the message. It finishes with RESULT_OK or
 * RESULT_CANCELED depending on the button pressed, leaving it to the caller to act on that result.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.DatabaseProvider

/**
 * Shown when a team member logs in on a device with data not yet synced: continuing (RESULT_OK)
 * lets that data go to the team account with the next sync; cancelling stops the login.
 */
class TeamLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_login_activity)
        // Converted to Int so it fits the message string's integer argument.
        val count = DatabaseProvider.getInstance().getStore().countUnsynced().toInt()
        findViewById<TextView>(R.id.team_login_message).text =
            getString(R.string.team_login_unsynced_message, count)
        findViewById<Button>(R.id.team_login_continue).setOnClickListener { finishWith(Activity.RESULT_OK) }
        findViewById<Button>(R.id.team_login_cancel).setOnClickListener { finishWith(Activity.RESULT_CANCELED) }
    }

    private fun finishWith(result: Int) {
        setResult(result)
        finish()
    }
}
