/*
 * Hosts the authentication screen and, when showUserFlow is called, hands the user on to the next
 * screen. onCreate only sets the layout and runs the empty initUi and initListeners hooks.
 */
package com.dravoro.apiomniapps.activities

import android.content.Intent
import android.os.Bundle
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.activities.BaseActivity
import com.dravoro.mobilesdk.CCAppManager

class AuthenticationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)

        initUi()
        initListeners()
    }

    // MARK: - Initialise UI Elements
    override fun initUi() {}

    // MARK: - Initialise Event Handeller
    override fun initListeners() {}

    // MARK: - Class Functionality

    fun showUserFlow() {
        // Only account apps that are not branded go to UserActivity. Every other combination,
        // including branded account apps, goes to StoresActivity.
        if (CCAppManager.shared().appConfiguration.isAccountApp() && !CCAppManager.shared().appConfiguration.isBrandedApp()) {
            startActivity(Intent(this, UserActivity::class.java))
        } else {
            startActivity(Intent(this, StoresActivity::class.java))
        }
        finish()
    }
}
