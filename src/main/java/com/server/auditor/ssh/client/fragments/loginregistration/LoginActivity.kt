/*
 * Chooses between the login, registration and subscription-update screens from the launching
 * intent and stored purchase preferences. onCreate copies intent extras and preferences into a
 * LoginViewModel before calling setupToolbar and showInitialFragment, so both read filled-in
 * state. Both methods apply the same three-way choice: an explicit login action, a missing login
 * or purchase, or a logged-in user with a complete purchase. While the activity is alive it also
 * listens on the event bus and swaps in a login screen when an ExistingAccountEvent arrives.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.SshBaseFragmentActivity
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.app.AppSettings
import com.server.auditor.ssh.client.utils.BusProvider
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.ToolbarColorUtils
import org.greenrobot.eventbus.Subscribe

class LoginActivity : SshBaseFragmentActivity() {

    private lateinit var loginViewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inflateContent(R.layout.fragment_container)
        // This is registered here and unregistered in onDestroy, so onRegistrationFailed can fire
        // for the whole life of the activity.
        BusProvider.getInstance().register(this)
        loginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

        intent?.let { intent ->
            loginViewModel.action = intent.action
            if (intent.hasExtra("future_type")) {
                // The hasExtra check leaves futureType untouched when the extra is absent. The
                // fallback value applies only if the stored extra is not an int.
                loginViewModel.futureType = intent.getIntExtra("future_type", 109)
            }

            if (intent.hasExtra("sso_email")) {
                loginViewModel.ssoEmail = intent.getStringExtra("sso_email")
                // Any present sso_email extra marks this as an SSO login, even one that reads back
                // as null.
                loginViewModel.isSsoLogin = true
            }
        }

        // The empty-string defaults make a missing stored purchase fail the TextUtils.isEmpty
        // checks further down.
        loginViewModel.purchaseToken =
            AppSettings.getInstance().getPreferences().getString("sa_pro_purchase_tooken", "")
        loginViewModel.subscriptionSku =
            AppSettings.getInstance().getPreferences().getString("sa_pro_subscription_sku", "")

        setupToolbar()
        showInitialFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.getInstance().unregister(this)
    }

    @Subscribe
    fun onRegistrationFailed(event: ExistingAccountEvent) {
        // The email from the event goes into the new login screen, which replaces whatever
        // fragment held the container.
        val login = LoginFragment.newInstance(event.email)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, login)
        transaction.commit()

        // The title is reset because it otherwise keeps the title chosen in setupToolbar.
        supportActionBar?.setTitle(R.string.login_screen)
    }

    override fun inflateContent(layoutResId: Int) {
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container)
        val contentFrame = findViewById<View>(R.id.content_frame) as ViewGroup
        View.inflate(this, layoutResId, contentFrame)
        val rootView = findViewById<View>(R.id.rootContentView)

        initInsets(rootView, contentFrame)
    }

    private fun showInitialFragment() {
        val fragment: BaseUserFragment

        // An intent with action sa_action_login always shows the login screen, even for a
        // logged-in user with a stored purchase.
        if ("sa_action_login" == loginViewModel.action) {
            fragment = LoginFragment.newInstance()
        } else if (!AppSettings.getInstance().isLoggedIn()
            || TextUtils.isEmpty(loginViewModel.purchaseToken)
            || TextUtils.isEmpty(loginViewModel.subscriptionSku)
        ) {
            fragment = getRegistrationFragment()
        } else {
            // A logged-in user with a stored purchase only needs the subscription updated
            SAFactory.getInstance().getSyncServiceHelper()
                .updateSubscription(this, loginViewModel.purchaseToken, loginViewModel.subscriptionSku)
            // Returning here skips the fragment transaction, so the activity closes without
            // showing a screen.
            finish()
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            // This mirrors the condition in showInitialFragment, so the title matches the fragment
            // that is shown.
            if ("sa_action_login" == loginViewModel.action) {
                it.setTitle(R.string.login_screen)
            } else if (!AppSettings.getInstance().isLoggedIn()
                || TextUtils.isEmpty(loginViewModel.purchaseToken)
                || TextUtils.isEmpty(loginViewModel.subscriptionSku)
            ) {
                it.setTitle(R.string.registration_screen)
            } else {
                it.setTitle(R.string.update_subscription_screen)
            }

            it.setDisplayHomeAsUpEnabled(true)

            ToolbarColorUtils.setToolbarColor(
                toolbar,
                ThemeUtils.getThemeColor(this, R.attr.toolbarElementColor)
            )
        }
    }

    private fun getRegistrationFragment(): BaseUserFragment {
        // Only the trial registration action passes futureType on; any other action gets the plain
        // registration screen.
        return if ("sa_action_registration_for_trial" == loginViewModel.action)
            RegistrationFragment.newInstance(true, loginViewModel.futureType)
        else
            RegistrationFragment.newInstance()
    }
}
