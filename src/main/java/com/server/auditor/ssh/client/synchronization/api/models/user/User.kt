package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

/** A registration: the new account's email and encoded password, and the purchase it comes with. */
class User(
    val email: String?,
    val password: String?,
    @SerializedName("password_confirm") val passwordConfirm: String?,
    @SerializedName("amplitude_session") val amplitudeSession: AmplitudeSession?,
    val store: String,
    @SerializedName("purchase_token") val purchaseToken: String?,
    val sku: String?,
    @SerializedName("promo_code") val promoCode: String?,
    @SerializedName("package_name") val packageName: String
)
