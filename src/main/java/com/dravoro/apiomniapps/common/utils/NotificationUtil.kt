/*
 * Posts a local notification whose tap target depends on which of the app's own screens is on top
 * of its task. createNotification builds the content and asks getActiveClassIntent for an Intent,
 * which it wraps in a PendingIntent carrying the account id. It then picks a random notification
 * id and hands everything to setNotification, which registers the channel when one is given and
 * posts. On Android O and later, sound and vibration are set on a high-importance channel; on
 * older versions they go on the builder.
 */
package com.dravoro.apiomniapps.common.utils

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dravoro.apiomniapps.R
import com.dravoro.apiomniapps.activities.SplashActivity
import com.dravoro.apiomniapps.activities.StoresActivity
import com.dravoro.apiomniapps.activities.UserActivity
import java.util.Random

object NotificationUtil {
    fun createNotification(context : Context, smallIcon : Int, title : String,
                           description : String, resultPendingIntent : PendingIntent?, soundUri : Uri?, accountId: Int?) {
        val notificationBuilder = NotificationCompat.Builder(context)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(description)
        val intent = getActiveClassIntent(context)
        // When the top activity is none of the three known screens, the notification gets no tap
        // action and is not auto-cancelled.
        if(intent != null) {
            intent.putExtra("account_id", accountId)
            // The account id doubles as the request code, so with FLAG_UPDATE_CURRENT a later
            // notification for the same account replaces the extras in the earlier one's
            // PendingIntent; a null account uses code 0.
            val contentIntent = PendingIntent.getActivity(context, accountId ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            notificationBuilder.setAutoCancel(true)
            notificationBuilder.setContentIntent(contentIntent)
        }
        notificationBuilder.color = UIUtil.getColor(context, R.color.primary)
        // Yields 1 to 10000, so separate calls usually post separate notifications, but two equal
        // draws make the later one replace the earlier.
        val notificationId: Int = Random().nextInt(10000) + 1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the app name, so every call reuses one channel; once Android has
            // created it, its sound and importance stay as first set.
            val channelId = context.getString(R.string.app_name)
            val channelName = context.getString(R.string.default_notification_channel_id)
            val channelDescription : String = context.getString(R.string.app_name)+" notifications."
            var notificationChannel: NotificationChannel? = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel?.description = channelDescription
            notificationChannel?.enableVibration(true)
            if(soundUri != null)
                notificationChannel!!.setSound(soundUri, AudioAttributes.Builder().build())
            notificationBuilder.setChannelId(channelId)
            val notification: Notification = notificationBuilder.build()
            setNotification(context, notificationId, notification, notificationChannel)
        }else{
            // Before O there are no channels, so a custom sound goes on the builder; without one,
            // the default sound, vibration and lights are used.
            if(soundUri != null)
                notificationBuilder.setSound(soundUri);
            else
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
            val notification: Notification = notificationBuilder.build()
            setNotification(context, notificationId, notification, null)
        }
    }

    private fun setNotification(context: Context, notificationId: Int, notification : Notification, notificationChannel: NotificationChannel?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(notificationChannel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(notificationChannel)
        notificationManager.notify(notificationId, notification)
    }

    // Chooses the activity to open from the notification, based on the task's top activity.
    private fun getActiveClassIntent(context: Context): Intent? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val componentName: ComponentName?
        componentName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, the first app task's top activity is read; older versions ask for
            // the single most recent running task.
            manager.appTasks.firstOrNull()?.taskInfo?.topActivity
        } else {
            manager.getRunningTasks(1).firstOrNull()?.topActivity
        }
        var intent: Intent? = null
        if (componentName != null) {
            // Matching is by substring of the class name and runs in this order, so the first
            // contained name wins.
            intent = if (componentName.className.contains("StoresActivity")) {
                Intent(context, StoresActivity::class.java)
            } else if (componentName.className.contains("UserActivity")) {
                Intent(context, UserActivity::class.java)
            } else if (componentName.className.contains("SplashActivity")) {
                Intent(context, SplashActivity::class.java)
            } else {
                null
            }
        } else {
            // When no top activity can be found, for example because the app has no task, the
            // splash screen is used.
            intent = Intent(context, SplashActivity::class.java)
        }
        return intent
    }


}
