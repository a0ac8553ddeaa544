package com.server.auditor.ssh.client.app.changepassword

import android.content.Context
import android.widget.Toast
import com.server.auditor.ssh.client.R

object ChangePasswordHelper {
    /** The team login asked for a newer app: the user is told to update. */
    @JvmStatic
    fun handleUpgradeRequired(context: Context?) {
        context?.let { Toast.makeText(it, R.string.upgrade_required_message, Toast.LENGTH_LONG).show() }
    }
}
