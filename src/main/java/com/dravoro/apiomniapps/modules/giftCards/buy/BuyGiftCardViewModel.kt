/*
 * Holds the payment-method state for the gift-card purchase screen and runs each data-service call
 * on the IO dispatcher within viewModelScope, publishing results with postValue.
 * getPaymentMethodIntegration resolves the integration id and stores it in integrationId before
 * loading methods, while the other calls take an id as an argument. List loads toggle the
 * inherited isLoading flag, and the payment, make-default and delete calls toggle
 * isLoadingPayment. A failure is logged and posted as a one-shot Event on the inherited exception
 * LiveData.
 */
package com.dravoro.apiomniapps.modules.giftCards.buy

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.Integration
import com.dravoro.mobilesdk.models.payments.PaymentMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BuyGiftCardViewModel(application: Application) : BaseViewModel(application) {

    val integration = MutableLiveData<Integration>()
    /**
     * Stays -1 until getPaymentMethodIntegration succeeds. It is assigned directly from the IO
     * coroutine rather than posted like the LiveData fields.
     */
    var integrationId: Long = -1L
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()

    val isPaymentSuccessful = MutableLiveData<Boolean>()
    /**
     * Receives the result of both makePaymentMethodDefault and deletePaymentMethod, so an observer
     * can't tell which call produced a given value.
     */
    val isMakePaymentMethodDefaultSuccessful = MutableLiveData<Boolean>()

    /**
     * Set by the payment, make-default and delete calls, separately from the isLoading flag used
     * by list loads.
     */
    val isLoadingPayment = MutableLiveData<Boolean>()

    fun getPaymentMethodIntegration(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {

                val paymentMethodIntegration =
                    CCDataService.shared().getPaymentMethodIntegration(accountId)
                // Stored before the second request. If that request then fails, integrationId
                // already holds the new value.
                integrationId = paymentMethodIntegration.id

                val response = CCDataService.shared()
                    .getPaymentMethods(accountId, CCAuthManager.shared().currentUser.id, integrationId)
                paymentMethods.postValue(response.data)
            } catch (e: Exception) {
                // Names the frame where the new Throwable is created, falling back to "Unknown"
                // when its stack trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // Falls back to toString() when there is no localized message, so the event always
                // carries some text.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs after both success and failure, so the loading flag is always cleared.
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Uses the integration id passed by the caller and leaves the integrationId field unchanged.
     */
    fun getPaymentMethods(accountId: Long, integrationId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val response = CCDataService.shared()
                    .getPaymentMethods(accountId, CCAuthManager.shared().currentUser.id, integrationId)
                paymentMethods.postValue(response.data)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun payWithCreditCard(accountId: Long, giftCardId: Long, giftCardAmount: Double, selectedPaymentMethod: PaymentMethod) {
        viewModelScope.launch(Dispatchers.IO) {
            // The finally block below clears this flag whether or not the try block throws.
            isLoadingPayment.postValue(true)
            try {
                // Only reads the current user; no payment request is sent here.
                CCAuthManager.shared().currentUser
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    fun makePaymentMethodDefault(paymentMethod: PaymentMethod, accountId: Long, integrationId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                // The service's Boolean success flag is posted as-is.
                val isSuccess = CCDataService.shared().makePaymentMethodDefault(paymentMethod, accountId, CCAuthManager.shared().currentUser.id, integrationId)
                isMakePaymentMethodDefaultSuccessful.postValue(isSuccess)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    fun deletePaymentMethod(paymentMethod: PaymentMethod, accountId: Long, integrationId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val isDeleted = CCDataService.shared().deletePaymentMethod(paymentMethod, accountId, CCAuthManager.shared().currentUser.id, integrationId)
                isMakePaymentMethodDefaultSuccessful.postValue(isDeleted)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, unlike the other methods, and passes the current
     * access token to the service along with the account and user ids.
     */
    fun getAddPaymentCardUrl(accountId: Long): String {
        return CCDataService.shared().getAddPaymentCardUrl(accountId, CCAuthManager.shared().currentUser.id, CCAuthManager.shared().accessToken)
    }

}
