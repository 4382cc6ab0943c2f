/*
 * Shows SplashFragment and offers it three exits, each of which starts the next activity and
 * finishes the splash. The exits are authentication, the main screen (UserActivity or
 * StoresActivity, chosen by app configuration) or the guest flow.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.os.Bundle
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.apiomniapps.modules.splash.SplashFragment
import com.dravoro.mobilesdk.CCAppManager

// MARK: - Class (Activity)
class SplashActivity : BaseActivity() {

    // MARK: - Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initUi()
        initListeners()
    }

    // MARK: - Initialise UI Elements
    override fun initUi() {
        supportFragmentManager.beginTransaction()
            .add(R.id.ll_fragment, SplashFragment.newInstance()).commit()
    }

    // MARK: - Initialise Event Handeller
    override fun initListeners() {

    }

    // MARK: - Class Functionality
    fun moveToAuthentication() {
        startActivity(Intent(this, AuthenticationActivity::class.java))
        finish()
    }

    fun moveToMain() {
        // This uses the same routing as AuthenticationActivity.showUserFlow: only unbranded
        // account apps go to UserActivity.
        if (CCAppManager.shared().appConfiguration.isAccountApp() && !CCAppManager.shared().appConfiguration.isBrandedApp()) {
        startActivity(Intent(this, UserActivity::class.java)) }
            else {
        startActivity(Intent(this, StoresActivity::class.java))
    }
        finish()
    }

    fun moveToGuest() {
        // Privileged apps skip the guest flow and go to authentication; all other apps open
        // GuestActivity.
        if (CCAppManager.shared().appConfiguration.isPrivilegedApp()) {
            moveToAuthentication()
        } else {
            startActivity(Intent(this, GuestActivity::class.java))
        }
        finish()
    }
}
