package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/** The analytics session a registration came from. */
class AmplitudeSession(
    @SerializedName("session_id") val sessionId: Long,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("user_id") val userId: String?
)
