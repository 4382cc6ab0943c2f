/*
 * Loads, updates and deletes a user's saved payment methods for an account through the shared SDK
 * data service, and posts the resulting list through LiveData. Every call runs on the IO
 * dispatcher. The initial load resolves the account's payment integration, stores its id, and
 * fetches the methods with it. Making a method default or deleting one sends that stored id, so
 * the initial load should run first; until then the id is -1. On success these actions resolve the
 * integration again and re-fetch the list. Failures are logged and posted as an error message.
 */
package com.dravoro.apiomniapps.modules.paymentMethods

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentMethodsViewModel(application: Application) : BaseViewModel(application) {
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()
    /**
     * Busy flag only for the default and delete actions, kept apart from the base loading flag
     * that the initial fetch toggles.
     */
    val isLoadingPayment = MutableLiveData<Boolean>()

    /**
     * Integration id passed to every change call; it is replaced on each successful load or
     * refresh.
     */
    private var integrationId =-1L
    fun getPaymentMethodIntegration(accountId:Long){
        viewModelScope.launch(Dispatchers.IO) {
            // Uses postValue rather than setValue because this runs on an IO thread, and
            // LiveData's setValue must run on the main thread.
            isLoading().postValue(true)
            try {
                val paymentMethodIntegration = CCDataService.shared().getPaymentMethodIntegration(accountId)
                integrationId= paymentMethodIntegration.id
                 paymentMethods.postValue(CCDataService.shared().getPaymentMethods(accountId, CCAuthManager.shared().getCurrentUser().id,integrationId).data)
            } catch (e: Exception) {
                // Labels the log with the method name from the first stack frame, or Unknown when
                // there is no frame.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // Falls back to toString() when the exception has no localized message.
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
    fun makePaymentMethodDefault(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val result = CCDataService.shared().makePaymentMethodDefault(paymentMethod, accountId, CCAuthManager.shared().getCurrentUser().id,integrationId)
                // A false result leaves the posted list unchanged and reports no error.
                if (result) {
                    val paymentMethodIntegration = CCDataService.shared().getPaymentMethodIntegration(accountId)
                    integrationId= paymentMethodIntegration.id
                   paymentMethods.postValue(CCDataService.shared().getPaymentMethods(accountId, CCAuthManager.shared().getCurrentUser().id,integrationId).data)
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoadingPayment.postValue(false)
            }
        }
    }
    fun deletePaymentMethod(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val result = CCDataService.shared().deletePaymentMethod(paymentMethod, accountId, CCAuthManager.shared().getCurrentUser().id,integrationId)
                if (result) {
                    // The list is refreshed only when the app manager has a selected store;
                    // otherwise the posted list still holds the deleted item until the next load.
                    if (CCAppManager.shared().selectedStore != null) {
                        val paymentMethodIntegration = CCDataService.shared().getPaymentMethodIntegration(accountId)
                        integrationId= paymentMethodIntegration.id
                        paymentMethods.postValue(CCDataService.shared().getPaymentMethods(accountId, CCAuthManager.shared().currentUser.id,integrationId).data)
                    }
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoadingPayment.postValue(false)
            }
        }
    }
    /**
     * Runs directly on the caller's thread, not in viewModelScope, and builds the URL from the
     * account, the current user's id and the access token.
     */
    fun getAddPaymentCardUrl(accountId: Long): String {
        return CCDataService.shared().getAddPaymentCardUrl(accountId, CCAuthManager.shared().currentUser.id,CCAuthManager.shared().getAccessToken())
    }
}
