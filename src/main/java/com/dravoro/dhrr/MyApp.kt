/*
 * Application class that exposes itself and its context statically, and starts Firebase through
 * the SDK manager when it is created.
 */
package com.dravoro.dhrr

import android.app.Application
import android.content.Context
import com.dravoro.mobilesdk.CCAppManager

class MyApp : Application() {
    companion object {
        private lateinit var instance: MyApp
        /**
         * Calling this before onCreate has assigned instance throws, because the lateinit field is
         * still uninitialized.
         */
        fun getInstance(): MyApp = instance
    }

    lateinit var appContext: Context
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext

        CCAppManager.shared().initializeFirebase(this)
    }

}
