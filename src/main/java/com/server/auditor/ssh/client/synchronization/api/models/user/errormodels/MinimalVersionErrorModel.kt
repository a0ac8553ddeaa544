/*
 * Gson fills these fields from the error body; fields the body lacks keep their initial values.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

import com.google.gson.annotations.SerializedName

/** The error body when this app's version is below the one the server still serves. */
class MinimalVersionErrorModel {
    @SerializedName("minimal_version")
    val minimalVersion = 0

    val detail: String? = null

    /**
     * detail wins; without it, the text names minimalVersion, which is 0 if the body lacked it.
     */
    override fun toString() = detail ?: "Update the app to version $minimalVersion or later."
}
