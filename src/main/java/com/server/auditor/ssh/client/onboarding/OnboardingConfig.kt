/*
 * Returns the stored "welcome_screen_variant" preference, or "baseline" when it is unset or reads
 * back as null.
 */
package com.server.auditor.ssh.client.onboarding

import com.server.auditor.ssh.client.app.AppSettings

/** The welcome screen experiment: "newWelcomeWithGoogle" offers Google sign-in. */
object OnboardingConfig {
    @JvmStatic
    fun welcomeScreenVariant(): String =
        AppSettings.getInstance().getPreferences().getString("welcome_screen_variant", "baseline") ?: "baseline"
}
