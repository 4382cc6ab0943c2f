/*
 * Loads, buys with, sets as default and deletes a user's stored payment methods for an account,
 * running each service call except the add-card URL lookup in a coroutine on the IO dispatcher.
 * getPaymentMethodIntegration must succeed first: it stores the integration whose id
 * makePaymentMethodDefault and deletePaymentMethod need, and those two call it again after a true
 * result to refresh the list. List loads toggle the base isLoading flag, while purchase, default
 * and delete toggle isLoadingPayment; failures post their message as an Event on the base
 * exception field. Values are posted rather than set because they are written off the main thread.
 */
package com.dravoro.apiomniapps.modules.clubCards.buy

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

class BuyClubCardViewModel(application: Application) : BaseViewModel(application) {
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()
    var integration:Integration? = null
    /**
     * Written only by payWithCreditCard, with the service's result.
     */
    val isPaymentSuccessful = MutableLiveData<Boolean>()
    val isMakePaymentMethodDefaultSuccessful = MutableLiveData<Boolean>()
    /**
     * Covers purchase, default and delete calls; list loads use isLoading instead.
     */
    val isLoadingPayment = MutableLiveData<Boolean>()

    fun getPaymentMethodIntegration(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
               val currentUserId =  CCAuthManager.shared().currentUser.id
               val paymentMethodIntegration = CCDataService.shared().getPaymentMethodIntegration(accountId)
               // Stored before the list request, so later default or delete calls can read its id
               // even if fetching the methods then fails.
               integration = paymentMethodIntegration
               val paymentMethodsResponse = CCDataService.shared().getPaymentMethods(accountId,currentUserId,paymentMethodIntegration.id)
               paymentMethods.postValue(paymentMethodsResponse.data)
            } catch (e: Exception) {
                // The first frame of a fresh Throwable names the method running this line, falling
                // back to Unknown; only this loader logs, the others just post the message.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Reloads the list for an integration id the caller already has, leaving the stored
     * integration unchanged.
     */
    fun getPaymentMethods(accountId: Long, integrationId:Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val currentUserId =  CCAuthManager.shared().currentUser.id
                val paymentMethodResponse = CCDataService.shared().getPaymentMethods(accountId,currentUserId,integrationId)
                paymentMethods.postValue(paymentMethodResponse.data)
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }


    fun payWithCreditCard(accountId:Long, offerId:Long, selectedPaymentMethod: PaymentMethod) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val currentUserId =  CCAuthManager.shared().currentUser.id
                val result = CCDataService.shared().purchaseClubCard(accountId,offerId,currentUserId,selectedPaymentMethod,"Mobile")
                // A declined purchase posts false, while a thrown exception posts nothing here and
                // only an error Event.
                isPaymentSuccessful.postValue(result)
                isLoadingPayment.postValue(false)
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
            finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    fun makePaymentMethodDefault(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val currentUserId =  CCAuthManager.shared().currentUser.id
                // If no integration has been stored yet, the null assertion throws, and the catch
                // below posts it as an error.
                val result = CCDataService.shared().makePaymentMethodDefault(paymentMethod,accountId,currentUserId, integration?.id!!)
                if(result){
                   // Starts a separate coroutine and does not wait for it, so this finally clears
                   // isLoadingPayment at once and the refresh shows through isLoading instead.
                   getPaymentMethodIntegration(accountId)
                }
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
            finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    fun deletePaymentMethod(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingPayment.postValue(true)
            try {
                val currentUserId =  CCAuthManager.shared().currentUser.id
                // Same rule as setting the default: an integration must already be stored, and a
                // true result triggers a full reload.
                val result = CCDataService.shared().deletePaymentMethod(paymentMethod,accountId,currentUserId, integration?.id!!)
                if(result){
                    getPaymentMethodIntegration(accountId)
                }
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
            finally {
                isLoadingPayment.postValue(false)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread and builds the URL from the account, the current
     * user's id and the current access token.
     */
    fun getAddPaymentCardUrl(accountId: Long) : String{
        val currentUserId =  CCAuthManager.shared().currentUser.id
        val accessToken =  CCAuthManager.shared().accessToken
        return CCDataService.shared().getAddPaymentCardUrl(accountId,currentUserId,accessToken)
    }

}
