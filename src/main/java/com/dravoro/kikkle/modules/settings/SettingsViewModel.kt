/*
 * Backs a settings screen with account data loaded off the main thread. Each public method
 * launches a coroutine on the IO dispatcher in viewModelScope, calls the shared auth or data
 * service, and publishes results with postValue, which is safe to call from a background thread.
 * getCurrentUser, updateAccountPreference and getAccountCapabilities raise the inherited isLoading
 * flag around their call and post failures to the inherited exception live data. getUserSummary
 * only logs failures. The current customer is read from the auth manager once, when the model is
 * created.
 */
package com.dravoro.kikkle.modules.settings

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.AccountCapabilities
import com.dravoro.mobilesdk.models.customer.AccountCustomer
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.models.customer.CustomerSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsViewModel(application: Application): BaseViewModel(application) {

    /**
     * Written by both getCurrentUser and updateAccountPreference, so observers see whichever
     * account customer was posted last.
     */
    val user = MutableLiveData<AccountCustomer>()
    val customer = MutableLiveData<Customer>()
    val userSummary = MutableLiveData<CustomerSummary>()
    /**
     * Wrapped in Event, the same wrapper used for posted exception messages.
     */
    val accountCapabilities = MutableLiveData<Event<AccountCapabilities>>()

    init {
        // postValue delivers asynchronously, so customer may still be empty right after
        // construction.
        customer.postValue(CCAuthManager.shared().currentUser)
    }

    /**
     * Both calls run in order inside one coroutine with no error handling here, so an exception
     * from removing the device token skips the logout call.
     */
    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            CCAppManager.shared().removeDeviceToken()
            CCAuthManager.shared().logout()
        }
    }

    fun getCurrentUser(accountId: Long) {
        viewModelScope.launch( Dispatchers.IO )  {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val result = CCDataService.shared().getAccountCustomer(userId, accountId)
                user.postValue(result)
            } catch (e: Exception) {
                // Takes the method name from the top frame of a fresh Throwable and falls back to
                // "Unknown" when the stack trace is empty.
                val function = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$function Error.", e)
                // localizedMessage can be null, so the exception's toString is used instead.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs on both success and failure, so the loading flag is always cleared.
                isLoading.postValue(false)
            }
        }
    }

    fun getUserSummary(selectedStoreId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Reads currentUserId rather than currentUser.id, unlike the other methods.
                val userId = CCAuthManager.shared().currentUserId
                val result = CCDataService.shared().getCustomerSummary(userId, selectedStoreId)
                userSummary.postValue(result)
            } catch (e: Exception) {
                val function = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$function Error.", e)
            }
        }
    }

    fun updateAccountPreference(accountId: Long, email: Boolean, sms: Boolean, pushNotification: Boolean) {
        viewModelScope.launch( Dispatchers.IO )  {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val result = CCDataService.shared().changeNotificationsSetting(accountId, email,
                    sms, pushNotification, userId)
                user.postValue(result)
            } catch (e: Exception) {
                val function = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$function Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getAccountCapabilities(accountId: Long) {
        viewModelScope.launch( Dispatchers.IO )  {
            isLoading.postValue(true)
            try {
                CCAuthManager.shared().currentUser.id
                val result = CCDataService.shared().getAccountCapabilities(accountId)
                isLoading.postValue(false)
                accountCapabilities.postValue(Event(result))
            } catch (e: Exception) {
                val function = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$function Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading.postValue(false)
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}
