/*
 * Checks at startup whether a saved session is still valid and publishes the outcome for the
 * splash screen. The init block starts the SDK, then either posts a not-logged-in Event at once or
 * launches authenticate on the IO dispatcher. For account apps, authenticate hands off to
 * fetchStores, which selects a store and, when there is exactly one, loads its capabilities and
 * makes sure a customer record exists. Each background path ends by posting to userAuthenticated,
 * with postValue because the work runs off the main thread.
 */
package com.dravoro.apiomniapps.modules.splash

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Only false is ever posted here, from init.
     */
    private val isUserLoggedIn = MutableLiveData<Event<Boolean>>()
    private val userAuthenticated = MutableLiveData<Boolean>()
    fun isUserLoggedIn(): MutableLiveData<Event<Boolean>> = isUserLoggedIn
    fun getUserAuthenticated(): MutableLiveData<Boolean> = userAuthenticated


    init {
        // Runs before the login check, so the auth manager is queried after SDK initialisation.
        CCAppManager.shared().initializeDravoRoSDK()
        if (CCAuthManager.shared().isLoggedIn()) {
            authenticate()
        } else {
            isUserLoggedIn.postValue(Event(false))
        }
    }

    private fun authenticate() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null user counts as a failed login rather than an exception.
                val user = CCAuthManager.shared().reauthenticate()
                if (user != null) {
                    if (CCAppManager.shared().getAppConfiguration().isAccountApp()) {
                        fetchStores()
                    } else {
                        getUserAuthenticated().postValue(true)
                    }
                } else {
                    getUserAuthenticated().postValue(false)
                }
            } catch (exception: Exception) {
                // Labels the log with the method name of the top frame of a new Throwable's stack
                // trace, or Unknown if there is none.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exception)

                getUserAuthenticated().postValue(false)
            }
        }
    }

    private fun fetchStores() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // On an empty list, first() on the next line throws, so having no stores ends in
                // the catch with an error and false.
                val stores = CCDataService.shared().getAccountChildStores(0, 100).data
                CCAppManager.shared().setSelectedStore(stores.first())
                // With several stores, the first one stays selected and single-store mode is off.
                if (stores.size == 1) {
                    CCAppManager.shared().setHasSingleStore(true)
                    val store = stores.first()
                    store.setCapabilities(
                        CCDataService.shared().getAccountCapabilities(store.getId())
                    )
                    val currentCustomer =
                        CCDataService.shared().getCustomerByAccount(
                            CCAuthManager.shared().getCurrentUserId(), store.getId()
                        )
                    CCAppManager.shared().setSelectedStore(store)
                    if (currentCustomer != null) {
                        getUserAuthenticated().postValue(true)
                    } else {
                        // No customer exists for this user in the store yet, so one is created
                        // from the user's profile and the device name; execution then reaches the
                        // true post below.
                        val currentUser = CCAuthManager.shared().getCurrentUser()
                        CCDataService.shared()
                            .createCustomer(
                                store.getId(),
                                currentUser.getFirstName(),
                                currentUser.getLastName(),
                                currentUser.getEmailAddress(),
                                currentUser.getPhoneNumber(),
                                CCAppManager.shared().deviceName()
                            )
                    }

                } else {
                    CCAppManager.shared().setHasSingleStore(false)
                }
                getUserAuthenticated().postValue(true)
            } catch (exception: Exception) {
                // Unlike authenticate, a failure here also reports its message through the error
                // LiveData.
                getError().postValue(exception.localizedMessage)
                getUserAuthenticated().postValue(false)
            }
        }
    }
}
