/*
 * Loads a store's flex accounts for the signed-in user on an IO coroutine. It reports progress,
 * the account list or a failure message through LiveData that the fragment observes.
 */
package com.dravoro.apiomniapps.modules.flexAccounts

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.FlexAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FlexAccountsViewModel(application: Application) : BaseViewModel(application) {

    val flexAccounts = MutableLiveData<List<FlexAccount>>()



    fun getFlexAccounts(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used throughout because this block runs off the main thread.
            isLoading().postValue(true)
            try {

                val userId = CCAuthManager.shared().currentUser.id

                val flexAccountsResponse = CCDataService.shared().getFlexAccounts(
                    accountId, userId
                )

                flexAccounts.postValue(flexAccountsResponse.data)

            } catch (e: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                    } Error.", e
                )
                // Wrapped in an Event so the message is consumed only once; it falls back to
                // toString when there is no localized message.
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs on success and failure alike, so the loading flag is cleared either way.
                isLoading().postValue(false)
            }
        }
    }






}
