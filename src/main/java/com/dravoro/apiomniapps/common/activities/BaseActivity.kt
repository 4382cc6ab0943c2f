package com.dravoro.apiomniapps.common.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import com.dravoro.apiomniapps.activities.AuthenticationActivity
import com.dravoro.apiomniapps.activities.GuestActivity
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager

// Base of every activity: subclasses set up their views and listeners themselves (initUi / initListeners)
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        // Broadcast inside the app when the user's password has changed
        const val ACTION_PASSWORD_CHANGED = "com.dravoro.apiomniapps.PASSWORD_CHANGED"
    }

    /**
     * Holds only the last receiver registered, and onDestroy unregisters only that one.
     */
    private var passwordChangedReceiver: BroadcastReceiver? = null

    abstract fun initUi()

    abstract fun initListeners()

    // While this activity lives, a password change ends the session: log out and start over at the login
    fun registerForPasswordChangedReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                CCAuthManager.shared().logout()
                // Privileged apps start over at the authentication screen, others at the guest
                // screen.
                val next = if (CCAppManager.shared().appConfiguration.isPrivilegedApp)
                    AuthenticationActivity::class.java
                else
                    GuestActivity::class.java
                // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return
                // to a signed-in screen.
                startActivity(
                    Intent(this@BaseActivity, next)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
        }
        val filter = IntentFilter(ACTION_PASSWORD_CHANGED)
        // From Android 13 the receiver is not exported, so only broadcasts from inside the app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        passwordChangedReceiver = receiver
    }

    override fun onDestroy() {
        // Activities that never registered have null here and skip the unregister.
        passwordChangedReceiver?.let { unregisterReceiver(it) }
        passwordChangedReceiver = null
        super.onDestroy()
    }
}
