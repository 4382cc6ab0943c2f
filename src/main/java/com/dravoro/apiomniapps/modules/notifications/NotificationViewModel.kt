/*
 * Loads promotional push notifications for one account from the SDK data service on the IO
 * dispatcher and posts the accumulated list to LiveData. The first load asks for 100 items from
 * offset 0 and posts to pushNotifications. Each paginated load asks for 20 items from the current
 * offset and posts to pushNotificationsPagination. Both loads append to one shared list and update
 * the paging fields while holding a lock on this view model. Callers move forward with
 * incrementPage before each further paginated call, stop when isLastPage is true, and use reset to
 * start over.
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

class NotificationViewModel(application: Application) : BaseViewModel(application) {

    val pushNotifications: MutableLiveData<List<PushNotification>?> = MutableLiveData<List<PushNotification>?>()
    val pushNotificationsPagination: MutableLiveData<List<PushNotification>?> = MutableLiveData<List<PushNotification>?>()
    /**
     * Offset sent by paginated requests; it changes only through the first load or incrementPage.
     */
    private var lvCurrentPage: Int = 0
    private var lvLastPage: Boolean = false
    /**
     * Offset the service reports for the following page, copied into lvCurrentPage by
     * incrementPage.
     */
    private var lvNextPage: Int = 0
    private var pageRequest: Job? = null
    /**
     * The same list object is posted to both LiveData fields, so each observer sees everything
     * loaded so far.
     */
    private var pushNotificationsList: ArrayList<PushNotification>? = ArrayList()

    fun reset() {
        lvCurrentPage = 0
        lvLastPage = false
        lvNextPage = 0
        pushNotificationsList?.clear()
    }

    fun getNotificationsPromotions(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            // The lock keeps appends and paging-field updates from a load, a page request,
            // incrementPage and isLastPage from interleaving.
            synchronized(this@NotificationViewModel) {
                try {
                    val user = CCAuthManager.shared().currentUser
                    val result =
                        CCDataService.shared().getNotifications(0, 100, accountId, user.id, PushNotificationType.promotional)
                    // Results are appended to anything already held, so reset must run first for a
                    // fresh list without repeats.
                    pushNotificationsList?.addAll(result.data)
                    pushNotifications.postValue(pushNotificationsList)
                    lvCurrentPage = result.offset
                    lvLastPage = result.hasReachedLastPage()
                    lvNextPage = result.nextOffset
                }

                catch (ex: Exception) {
                    // The log label is the method name of the first frame of a new stack trace, or
                    // "Unknown" if there is none.
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                    exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
                }
                finally {
                    // Runs on failure too, so the loading indicator is always cleared.
                    isLoading.postValue(false)
                }
            }
        }
    }

    fun getNotificationsPromotionsPagination(accountId: Long) {
        if (pageRequest?.isActive == true) return  // the page asked for is still on its way
        pageRequest = viewModelScope.launch(Dispatchers.IO) {
            synchronized(this@NotificationViewModel) {
                try {
                    val user = CCAuthManager.shared().currentUser
                    val result =
                        CCDataService.shared().getNotifications(lvCurrentPage, 20, accountId, user.id, PushNotificationType.promotional)
                    pushNotificationsList?.addAll(result.data)
                    pushNotificationsPagination.postValue(pushNotificationsList)
                    lvLastPage = result.hasReachedLastPage()
                    lvNextPage = result.nextOffset
                }

                catch (ex: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                    exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
                }
            }
        }
    }

    fun incrementPage() {
        synchronized(this) {
            lvCurrentPage = lvNextPage
        }
    }

    fun isLastPage() : Boolean {
        return synchronized(this) {
            lvLastPage
        }
    }
}
