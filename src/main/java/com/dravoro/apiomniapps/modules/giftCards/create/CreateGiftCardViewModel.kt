/*
 * Drives the gift card purchase screen. On creation it loads the store's payment method
 * integration and the user's payment methods, keeps the integration id and puts a chosen card on
 * CCOrderManager.shared. purchaseGiftCard checks the selected card and the amount, copies the
 * integration id onto that card and runs the purchase on an IO coroutine. Results, errors and
 * loading flags go back through LiveData via postValue. integrationId is the state shared between
 * loading and buying: until the load finishes, the value copied onto the card is null.
 */
package com.dravoro.apiomniapps.modules.giftCards.create

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.payments.PaymentMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateGiftCardViewModel(val store: Account, application: Application) :
    BaseViewModel(application) {

    /**
     * Written by getPaymentMethods and read by purchaseGiftCard.
     */
    var integrationId: Long? = null

    /**
     * The Boolean is passwordSet from verifyUsername, and the String echoes the amount so the
     * observer can carry on with it; a failed lookup is reported as false.
     */
    val isUsernameVerified = MutableLiveData<Event<Pair<Boolean, String>>>()

    fun verify(username: String, amount: String) {

        // The work runs on the IO dispatcher, so every LiveData update uses postValue rather than
        // setValue.
        viewModelScope.launch(Dispatchers.IO) {

            isLoading().postValue(true)

            try {
                var response =
                    CCDataService.shared().verifyUsername(username)
                isUsernameVerified.postValue(Event(Pair(response.passwordSet, amount)))
                isLoading().postValue(false)

            } catch (e: Exception) {

                // This is the method name of the frame where the Throwable is created, used only
                // as a log prefix.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)

                isUsernameVerified.postValue(Event(Pair(false, amount)))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    val defaultPaymentMethod = MutableLiveData<PaymentMethod>()
    var isPaymentMethodsLoading = MutableLiveData<Boolean>()
    var validationError = MutableLiveData<Event<String>>()
    val isPaymentSuccessful = MutableLiveData<Boolean>()

    /**
     * The init block sits after the LiveData fields so they already exist when the load starts
     * posting to them.
     */
    init {
        getPaymentMethods(store.id)
    }

    fun getPaymentMethods(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isPaymentMethodsLoading.postValue(true)

            try {
                var userId = CCAuthManager.shared().currentUser.id
                // The integration is fetched first because its id is needed for the payment method
                // query and later for the purchase.
                val paymentMethodIntegration = CCDataService.shared().getPaymentMethodIntegration(accountId)
                integrationId = paymentMethodIntegration.id
                val paymentMethodsResponse = CCDataService.shared()
                    .getPaymentMethods(accountId, userId, paymentMethodIntegration!!.id)


                // When the list is empty, nothing is posted and the order manager's selection
                // stays as it was.
                if (paymentMethodsResponse.data.size > 0) {
                    // A method flagged default wins, else the first one: [A, B(default)] picks B,
                    // and [A, B] with no default picks A.
                    var defaultPaymentMethod =
                        paymentMethodsResponse.data.firstOrNull { it.isDefault() } ?: paymentMethodsResponse.data.first()

                    CCOrderManager.shared.set(defaultPaymentMethod)

                    defaultPaymentMethod?.let {
                        this@CreateGiftCardViewModel.defaultPaymentMethod.postValue(it)
                    }
                }

            } catch (e: Exception) {

                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)

                // If localizedMessage is null, the message falls back to toString.
                getException().postValue(
                    Event(e.localizedMessage ?: e.toString())
                )
            } finally {
                isPaymentMethodsLoading.postValue(false)
            }
        }
    }

    /**
     * Validation runs synchronously on the calling thread; only the network call is moved to IO.
     */
    fun purchaseGiftCard(
        giftCard: Offer,
        saleAmount: String,
        email: String?,
        firstName: String?,
        lastName: String?,
        senderNote: String?,
        notify: Boolean = false,
        isPurchasingForSomeoneElse: Boolean
    ) {
        val giftCardId = giftCard.id

        if (CCOrderManager.shared.selectCreditCard == null) {
            validationError.postValue(Event("Please select a payment method"))
            return
        }

        // For example, "12.50" passes, while "" or "12,50" fails here and posts "Invalid Amount".
        if (saleAmount.toDoubleOrNull() == null) {
            validationError.postValue(Event("Invalid Amount"))
            return
        }

        val storeId = store.id
        val selectedCC = CCOrderManager.shared.selectCreditCard

        // The selected card carries the integration id loaded in getPaymentMethods into the
        // purchase request.
        CCOrderManager.shared.selectCreditCard.integrationId = integrationId

        if (isPurchasingForSomeoneElse) {
            payWithCreditCard(
                storeId,
                giftCardId,
                saleAmount.toDouble(),
                CCOrderManager.shared.selectCreditCard,
                email,
                firstName,
                lastName,
                senderNote,
                notify
            )
        } else {
            // Recipient fields are passed as null here, so payWithCreditCard falls back to the
            // current user's contact details; senderNote and notify go through in both branches.
            payWithCreditCard(
                storeId,
                giftCardId,
                saleAmount.toDouble(),
                CCOrderManager.shared.selectCreditCard,
                null,
                null,
                null,
                senderNote,
                notify
            )
        }
    }

    private fun payWithCreditCard(
        storeId: Long,
        giftCardId: Long,
        giftCardAmount: Double,
        selectedPaymentMethod: PaymentMethod,
        recipientEmail: String?,
        recipientFirstName: String?,
        recipientLastName: String?,
        senderNote: String?,
        notified: Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {

            isLoading().postValue(true)

            try {
                val currentUser = CCAuthManager.shared().currentUser
                // The recipient contact is chosen in order: the given email, then the user's
                // email, then the user's phone, then an empty string.
                val result = CCDataService.shared().purchaseGiftCard(
                    storeId,
                    giftCardId,
                    currentUser.id,
                    giftCardAmount,
                    selectedPaymentMethod,
                    "Mobile",
                    notified,
                    recipientEmail
                        ?: currentUser.emailAddress ?: currentUser.phoneNumber ?: "",
                    recipientFirstName,
                    recipientLastName,
                    senderNote
                )
                isLoading().postValue(false)
                // Whatever Boolean the service returns is posted unchanged, so false from the
                // service and a thrown error reach the UI by different LiveData.
                isPaymentSuccessful.postValue(result)
            } catch (e: Exception) {

                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)

                getException().postValue(
                    Event(e.localizedMessage ?: e.toString())
                )
            } finally {
                isLoading().postValue(false)
            }
        }
    }

}
