/*
 * Sets the blocked-account title and message on the given builder and returns that same builder,
 * so the caller can add buttons and show it.
 */
package com.server.auditor.ssh.client.utils.ui

import android.app.AlertDialog
import com.server.auditor.ssh.client.R

/** Fills in the dialog that tells the user the account is blocked. */
class AuthBlockedDialogBuilder(private val builder: AlertDialog.Builder) {
    fun configure(): AlertDialog.Builder =
        builder.setTitle(R.string.auth_blocked_title).setMessage(R.string.auth_blocked_message)
}
