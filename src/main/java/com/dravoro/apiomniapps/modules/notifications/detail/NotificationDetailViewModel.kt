/*
 * Marks a notification as read through the shared data service on a background coroutine. Any
 * failure is logged and posted to the base view model's exception event.
 */
package com.dravoro.apiomniapps.modules.notifications.detail

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.PushNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationDetailViewModel(application: Application) : BaseViewModel(application) {

    fun readNotification(notification: PushNotification){
        // The IO dispatcher keeps the service call off the main thread, and viewModelScope cancels
        // it when the view model is cleared.
        viewModelScope.launch (Dispatchers.IO) {
            synchronized(this) {
                try {
                    CCDataService.shared().readNotification(notification.id, notification.type)
                } catch (e: Exception) {
                    // The label uses the method name from a new Throwable's top frame, or
                    // "Unknown".
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    // postValue is used because this runs off the main thread, and toString stands
                    // in when there is no localized message.
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                }
            }
        }
    }
}
