/*
 * Gson fills this from a refused login's body; any flag missing from the body stays false and any
 * text stays null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

import com.google.gson.annotations.SerializedName

/** The error body of a refused login. */
class UserLoginErrorModel {
    @SerializedName("authy_code_required")
    val isAuthiCodeRequired = false

    /** Set when the two-factor code sent was wrong; [authyError] says why. */
    @SerializedName("authy_code")
    val isAuthyCode = false

    @SerializedName("authy_error")
    val authyError: String? = null

    /**
     * Private, and read only through isAuthBlocked.
     */
    @SerializedName("auth_blocked")
    private val authBlocked = false

    val detail: String? = null

    fun isAuthBlocked() = authBlocked
}
