/*
 * Holds no logic: the screens set each field and read it back. BaseUserFragment uses isSsoLogin
 * and ssoEmail to choose the login email, and futureType keeps the shared default until it is set.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import androidx.lifecycle.ViewModel

/** The account screen's state: the intent's action and extras and the stored purchase. */
class LoginViewModel : ViewModel() {
    var action: String? = null
    var futureType: Int = LoginRegistrationDefaults.FutureTypeProvider.provide()
    var ssoEmail: String? = null
    var isSsoLogin: Boolean = false
    var purchaseToken: String? = null
    var subscriptionSku: String? = null
}
