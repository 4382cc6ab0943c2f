/*
 * Loads informational push notifications for an account and the current user from CCDataService in
 * pages, collecting every item in one growing list. The first load asks for 20 items from offset 0
 * and posts to pushNotifications. Each pagination call asks for up to 100 items from lvCurrentPage
 * and posts the full list to pushNotificationsPagination. The expected order is reset, the first
 * load, then incrementPage followed by a pagination call for each later page, with isLastPage
 * checked in between. Loads run on the IO dispatcher while holding this object's monitor, which
 * incrementPage and isLastPage also take.
 */
package com.dravoro.apiomniapps.modules.notifications

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.PushNotification
import com.dravoro.mobilesdk.models.PushNotificationType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NotificationAlertViewModel(application: Application) : BaseViewModel(application) {

    /**
     * lvCurrentPage is the offset used by the next pagination request. lvNextPage holds the offset
     * the service reported for the following page until incrementPage copies it across.
     */
    private var lvCurrentPage = 0
    private var lvLastPage = false
    private var lvNextPage = 0
    /**
     * Holds the pagination job most recently launched, so a new request can be skipped while it is
     * still running.
     */
    private var pageRequest: Job? = null

    /**
     * Collects the items of every page since the last reset. LiveData is given this same list
     * object rather than a copy.
     */
    private var pushNotificationsList: ArrayList<PushNotification>? = arrayListOf()

    val pushNotifications = MutableLiveData<List<PushNotification>>()
    val pushNotificationsPagination = MutableLiveData<List<PushNotification>>()

    /**
     * Puts paging back at offset 0 and empties the list, so the next getNotificationsAlert
     * rebuilds it from the start.
     */
    fun reset() {
        lvCurrentPage = 0
        lvLastPage = false
        lvNextPage = 0
        pushNotificationsList?.clear()
    }

    fun getNotificationsAlert(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            // Holding the monitor makes first-page and pagination loads append one at a time, so
            // their results do not interleave in the list.
            synchronized(this@NotificationAlertViewModel) {
                try {
                    val userId = CCAuthManager.shared().getCurrentUser().id
                    val response = CCDataService.shared()
                        .getNotifications(0, 20, accountId, userId, PushNotificationType.informational)
                    pushNotificationsList?.addAll(response.data)
                    pushNotifications.postValue(pushNotificationsList)

                    // lvCurrentPage becomes this response's own offset, and lvNextPage the offset
                    // the service gives for the page after it.
                    this@NotificationAlertViewModel.lvCurrentPage = response.offset
                    this@NotificationAlertViewModel.lvLastPage = response.hasReachedLastPage()
                    this@NotificationAlertViewModel.lvNextPage = response.nextOffset

                } catch (ex: Exception) {
                    // The log label is the method name at the top of a fresh stack trace, or
                    // "Unknown" if the trace is empty.
                    AppUtils.logClientException(
                        "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                        ex
                    )
                    // The message is wrapped in an Event so the fragment shows it once. If there
                    // is no localized message, toString() is used instead.
                    exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
                } finally {
                    // Clears the loading flag on both success and failure, which brings the list
                    // back.
                    isLoading.postValue(false)
                }
            }
        }
    }

    fun getNotificationsAlertPagination(accountId: Long) {
        if (pageRequest?.isActive == true) return  // the page asked for is still on its way
        // isLoading is not posted here, so the list stays visible while a further page loads.
        pageRequest = viewModelScope.launch(Dispatchers.IO) {
            synchronized(this@NotificationAlertViewModel) {
                try {
                    val userId = CCAuthManager.shared().getCurrentUser().id
                    val response = CCDataService.shared()
                        .getNotifications(lvCurrentPage, 100, accountId, userId, PushNotificationType.informational)
                    pushNotificationsList?.addAll(response.data)
                    pushNotificationsPagination.postValue(pushNotificationsList)

                    // lvCurrentPage is left unchanged here; only incrementPage advances it.
                    this@NotificationAlertViewModel.lvLastPage = response.hasReachedLastPage()
                    this@NotificationAlertViewModel.lvNextPage = response.nextOffset
                } catch (ex: Exception) {
                    AppUtils.logClientException(
                        "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                        ex
                    )
                    exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
                }
            }
        }
    }

    /**
     * Example: if the last response reported nextOffset 20, this sets lvCurrentPage to 20 for the
     * next pagination request.
     */
    fun incrementPage() {
        synchronized(this) {
            lvCurrentPage = lvNextPage
        }
    }

    /**
     * The read happens under the monitor, so a value written by a load on an IO thread is seen by
     * the main-thread scroll listener.
     */
    fun isLastPage(): Boolean {
        synchronized(this) {
            return lvLastPage
        }
    }
}
