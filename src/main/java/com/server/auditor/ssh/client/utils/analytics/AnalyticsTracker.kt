/*
 * Singleton that logs a login event, with its app type and email, at info level under the
 * Analytics tag; callers reach it through getInstance.
 */
package com.server.auditor.ssh.client.utils.analytics

import android.util.Log

/** Usage events, recorded in the log only: no analytics service is used. */
class AnalyticsTracker private constructor() {

    fun trackLogin(appType: AnalyticsEvents.AnalyticsAppType, email: String?) {
        Log.i("Analytics", "login app=$appType email=$email")
    }

    companion object {
        private val INSTANCE = AnalyticsTracker()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
