package com.server.auditor.ssh.client.callbacks

import com.google.gson.Gson
import com.server.auditor.ssh.client.synchronization.api.AccountApi
import com.server.auditor.ssh.client.synchronization.api.models.TeamKeysResponse
import java.io.IOException
import java.net.HttpURLConnection

/** Lists the public keys of the account's team members; a blocking call. */
class TeamKeysClient {
    private var apiKey: String? = null

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    @Throws(IOException::class)
    fun getTeamMemberPublicKeys(): TeamKeysResponse {
        val (status, body) = AccountApi.call("GET", "/api/v1/team/keys/", null, apiKey)
        if (status != HttpURLConnection.HTTP_OK) throw IOException("Team keys answered $status")
        return Gson().fromJson(body, TeamKeysResponse::class.java)
    }
}
