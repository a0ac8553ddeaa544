/*
 * Enum values passed to the logging trackers as event properties.
 */
package com.server.auditor.ssh.client.utils.analytics

class AnalyticsEvents {
    enum class AnalyticsAppType { ANDROID_APP }

    enum class PasswordBreached { YES, NO }
}
