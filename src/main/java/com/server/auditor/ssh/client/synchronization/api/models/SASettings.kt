/*
 * Built when an account is created and serialized by Gson under the snake-case names; both values
 * are read once, in the constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models

import android.app.Activity
import com.google.gson.annotations.SerializedName
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppSettings

/** The settings of this device that a new account starts with on the server. */
class SASettings(activity: Activity?) {
    /**
     * False without an activity, since the preference key comes from the activity's resources.
     */
    @SerializedName("sync_identities")
    val syncIdentities: Boolean = activity != null &&
        AppSettings.getInstance().getPreferences().getBoolean(activity.getString(R.string.settings_key_sync_identities), false)

    @SerializedName("theme_id")
    val themeId: Int = AppSettings.getInstance().getThemeId()
}
