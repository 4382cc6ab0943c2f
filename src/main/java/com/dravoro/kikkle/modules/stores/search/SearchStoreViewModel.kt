/*
 * Runs store searches and account-capability lookups on background coroutines tied to this view
 * model's lifecycle, and publishes the results through LiveData for the screen to observe. Each
 * call sets the inherited loading flag to true before its request and clears it in a finally
 * block, so the flag ends false whether the call succeeds or fails. Failures are logged and posted
 * to the inherited exception LiveData as an Event carrying a message.
 */
package com.dravoro.kikkle.modules.stores.search

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.AccountCapabilities
import com.dravoro.mobilesdk.models.account.Account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SearchStoreViewModel(application: Application): BaseViewModel(application) {
    /**
     * Holds the latest search result; each completed search replaces the previous list.
     */
    val stores: MutableLiveData<List<Account>> = MutableLiveData()
    val accountCapabilities: MutableLiveData<Event<AccountCapabilities>> = MutableLiveData()

    fun performSearch(name: String) {
        val _customerId = CCAuthManager.shared().currentUser.id

        viewModelScope.launch(Dispatchers.IO) {
            // postValue is required because this runs on the IO dispatcher, off the main thread,
            // where setting a LiveData value directly would throw.
            isLoading().postValue(true)
            try {
                val response = CCDataService.shared().searchCustomerStores(name)
                this@SearchStoreViewModel.stores.postValue(response.data)
            } catch (ex: Exception) {
                // The label comes from the method of the frame where this Throwable is created,
                // with "Unknown" used if the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                // Falls back to toString() when the exception has no localized message.
                getException().postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun getAccountCapabilities(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val _customerId = CCAuthManager.shared().currentUser.id
                val accountCapabilities = CCDataService.shared().getAccountCapabilities(accountId)
                // Observers see loading turn false before the capabilities are posted; the finally
                // block posts false again.
                isLoading().postValue(false)
                this@SearchStoreViewModel.accountCapabilities.postValue(Event(accountCapabilities))
            } catch (ex: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                getException().postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
}
