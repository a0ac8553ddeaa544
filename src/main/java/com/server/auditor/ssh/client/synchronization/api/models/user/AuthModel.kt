/*
 * Serialized by Gson as the login request body.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/** What a login sends: the email, the encoded password and, for two-factor, the code. */
class AuthModel(val username: String?, val password: String?) {
    /**
     * Stays null without two-factor, and a plain Gson() leaves null fields out of the JSON.
     */
    @SerializedName("authy_token")
    var authyToken: String? = null
}
