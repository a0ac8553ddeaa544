/*
 * Wraps one AlertDialog that collects a two-factor code and hands it to a listener without
 * closing; the caller then drives it through setLoading, showError and dismiss.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R

/** Asks for the two-factor code; stays open while the code is checked and shows why one failed. */
class TwoFactorAuthDialog(private val activity: Activity?) {
    private var dialog: AlertDialog? = null
    private var codeField: MaterialEditText? = null

    interface TwoFactorCodeListener {
        fun onCodeEntered(code: String)
    }

    fun show(listener: TwoFactorCodeListener) {
        val activity = activity ?: return
        // Closing any earlier dialog first keeps only one open; a null activity makes show do
        // nothing.
        dismiss()
        val layout = View.inflate(activity, R.layout.edit_text_dialog, null)
        val field: MaterialEditText = layout.findViewById(R.id.editTextDialog)
        field.setHint(R.string.two_factor_code_hint)
        codeField = field
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.two_factor_title)
            .setView(layout)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        this.dialog = dialog
        dialog.show()
        // The button is rebound after show(), since getButton has no button before then and a
        // builder listener would close the dialog on every tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val code = field.text.toString().trim()
            // A code that is blank after trimming shows the required-field error instead of
            // reaching the listener.
            if (code.isEmpty()) field.error = activity.getString(R.string.required_field) else listener.onCodeEntered(code)
        }
    }

    fun setLoading(loading: Boolean) {
        // Cancel stays enabled while loading.
        codeField?.isEnabled = !loading
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !loading
    }

    fun showError(error: String?) {
        codeField?.error = error
    }

    fun isShowing() = dialog?.isShowing == true

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
