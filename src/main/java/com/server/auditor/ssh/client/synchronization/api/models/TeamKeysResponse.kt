/*
 * Gson target for the team key list; every entry field is nullable, so readers must handle absent
 * values.
 */
package com.server.auditor.ssh.client.synchronization.api.models

import com.google.gson.annotations.SerializedName

/** The team members' public keys, as the account server lists them. */
class TeamKeysResponse(val objects: List<TeamKey>) {

    class TeamKey(
        val label: String?,
        @SerializedName("public_key") val publicKey: String?,
        val owner: String?
    )
}
