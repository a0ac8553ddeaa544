/*
 * Checks a whole string against Android's stock email address pattern.
 */
package com.server.auditor.ssh.client.utils

import android.util.Patterns

object EmailUtils {
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
