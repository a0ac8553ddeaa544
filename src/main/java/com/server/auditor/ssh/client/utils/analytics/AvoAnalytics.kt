/*
 * Singleton that logs product events at info level under the Analytics tag. Callers wrap an
 * integer with futureTypeProperty and pass the FutureType to trackTrialAccountCreated; its
 * toString is the bare number, so the log line reads, for example, future_type=2.
 */
package com.server.auditor.ssh.client.utils.analytics

import android.util.Log

/**
 * Product events, recorded in the log only. With no analytics service there is no analytics
 * session, so [sessionId] and [deviceId] stay null.
 */
class AvoAnalytics private constructor() {
    val sessionId: Long? = null
    val deviceId: String? = null

    class FutureType(val value: Int) {
        override fun toString() = value.toString()
    }

    fun futureTypeProperty(futureType: Int) = FutureType(futureType)

    fun trackPasswordBreachCheck(breached: AnalyticsEvents.PasswordBreached) {
        Log.i("Analytics", "password breach check breached=$breached")
    }

    fun trackTrialAccountCreated(email: String?, futureType: FutureType, isGoogleSignIn: Boolean) {
        Log.i("Analytics", "trial account created email=$email future_type=$futureType google=$isGoogleSignIn")
    }

    companion object {
        private val INSTANCE = AvoAnalytics()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
