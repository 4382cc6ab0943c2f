package com.dravoro.dhrr

import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.common.utils.NotificationUtil
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// Receives the push messages: each one becomes a system notification whose tap opens the app
// with the message's account_id (the store whose notifications are shown).
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // The notification fields win over the data fields, and the app name is the last fallback,
        // so the title is never null.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: getString(R.string.app_name)
        val description = remoteMessage.notification?.body ?: remoteMessage.data["message"] ?: ""
        // A missing or non-numeric account_id gives null rather than throwing.
        val accountId = remoteMessage.data["account_id"]?.toIntOrNull()
        NotificationUtil.createNotification(this, R.drawable.ic_notifications, title, description, null, null, accountId)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CCAppManager.shared().setDeviceToken(token)
        // The token is always stored, but it is uploaded only when a customer is logged in.
        if (CCAuthManager.shared().isLoggedIn) {
            CCAppManager.shared().uploadDeviceToken()
        }
    }
}
