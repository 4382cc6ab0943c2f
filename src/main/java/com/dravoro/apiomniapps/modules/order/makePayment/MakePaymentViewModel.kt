/*
 * Drives an order payment screen by pushing order totals, saved cards, gift cards and flex
 * accounts into LiveData for the UI to observe. Each loader or payment call starts a coroutine on
 * the IO dispatcher, sets isLoading, posts its result or an exception Event, and clears isLoading
 * in finally. getPaymentMethods stores the payment integration, and makePaymentMethodDefault and
 * deletePaymentMethod read it, so a payment method load must succeed before either is called. The
 * pay calls either post the updated order or navigate to the receipt destination once the order
 * reports status 3.
 */
package com.dravoro.apiomniapps.modules.order.makePayment

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.AccountCapabilities
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.Integration
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.payments.PaymentMethod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MakePaymentViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Every field is posted with postValue because writes happen on IO coroutines, not the main
     * thread.
     */
    val onlineOrder = MutableLiveData<OnlineOrder>()
    val remainingAmount = MutableLiveData<Long>()
    val paymentMethods = MutableLiveData<List<PaymentMethod>>()
    val defaultPaymentMethod = MutableLiveData<PaymentMethod>()
    /**
     * Selections are wrapped in Event; the pay methods read them with peekContent.
     */
    val selectedGiftCard = MutableLiveData<Event<GiftCard>>()
    val selectedFlexAccount = MutableLiveData<Event<FlexAccount>>()
    val giftCards = MutableLiveData<List<GiftCard>>()
    val accountCapabilities = MutableLiveData<Event<AccountCapabilities>>()
    val flexAccounts = MutableLiveData<List<FlexAccount>>()

    /**
     * Set only by getPaymentMethods; stays null until that call succeeds, and later calls read its
     * id with !!.
     */
    private var integration: Integration? = null

    /**
     * Seeds the screen at construction with the order held by the shared order manager and the
     * amount still owed.
     */
    init { CCOrderManager.shared.onlineOrder.also { onlineOrder.postValue(it) }
        calculateRemainingAmount()
    }

    fun calculateRemainingAmount() {
        // Owed amount is unfilled order amount plus unfilled tip, e.g. 1200 + 300 posts 1500, in
        // whatever unit the order manager returns.
        val remainingAmountValue = CCOrderManager.shared.unfilledOrderAmount() + CCOrderManager.shared.getUnfilledTip()
        remainingAmount.postValue(remainingAmountValue)
    }

    /**
     * Runs synchronously on the caller's thread and builds the card-entry URL from the account,
     * the signed-in user's id and the current access token.
     */
    fun getAddPaymentCardUrl(accountId: Long): String {
        val userId = CCAuthManager.shared().currentUser.id
        val token = CCAuthManager.shared().getAccessToken()
        return CCDataService.shared().getAddPaymentCardUrl(accountId, userId, token)
    }

    fun getPaymentMethods(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val userId = CCAuthManager.shared().currentUser.id
                // Stored for reuse: the default and delete calls need this integration's id too.
                integration = CCDataService.shared().getPaymentMethodIntegration(accountId)
                val paymentMethodsResponse = CCDataService.shared().getPaymentMethods(accountId, userId, integration!!.id)
                paymentMethods.postValue(paymentMethodsResponse.data)

                // Picks the first method flagged default; posts null when none is flagged, so
                // observers must handle an empty default.
                val defaultPayMethod = paymentMethodsResponse.data.firstOrNull { it.isDefault }
                defaultPaymentMethod.postValue(defaultPayMethod)
            } catch (e: Exception) {
                // The log label comes from the top frame of a freshly created Throwable, falling
                // back to "Unknown" when the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // Shows the localized message, or the exception's toString when that message is
                // null.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun makePaymentMethodDefault(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val userId = CCAuthManager.shared().currentUser.id
                // If getPaymentMethods has not succeeded yet, integration is null, the !! throws,
                // and the catch below posts it as an error.
                CCDataService.shared().makePaymentMethodDefault(paymentMethod, accountId, userId, integration!!.id)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
                // Reloads the list in finally so the displayed default reflects the server whether
                // or not the change succeeded; this starts a separate coroutine.
                getPaymentMethods(accountId)
            }
        }
    }

    fun deletePaymentMethod(paymentMethod: PaymentMethod, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val userId = CCAuthManager.shared().currentUser.id
                // Same integration precondition as makePaymentMethodDefault.
                CCDataService.shared().deletePaymentMethod(paymentMethod, accountId, userId, integration!!.id)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
                // Refreshes the list after the delete attempt, successful or not.
                getPaymentMethods(accountId)
            }
        }
    }

    fun payWithCreditCard() {
        // Reads defaultPaymentMethod synchronously; when it holds no value, no coroutine starts
        // and only the error Event is posted.
        defaultPaymentMethod.value?.let { paymentMethod ->
            viewModelScope.launch(Dispatchers.IO) {
                isLoading.postValue(true)

                try {
                    val onlineOrderResponse = CCOrderManager.shared.payWithCreditCard(paymentMethod)

                    // status 3: order fully paid
                    if (onlineOrderResponse.status == 3) {
                        // Clears loading before navigating so the spinner is gone when the receipt
                        // opens; finally posts false again, which is harmless.
                        isLoading.postValue(false)
                        navigateTo.postValue(Event(receipt))
                    } else {
                        // Not fully paid: the returned order replaces the current one so the
                        // screen shows its new state.
                        onlineOrder.postValue(onlineOrderResponse)
                    }
                } catch (e: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading.postValue(false)
                }
            }
        } ?: run {
            exception.postValue(Event("No Payment method selected."))
        }
    }

    fun payWithGiftCard() {
        // Uses the Event's content without going through its consume path; a null selection falls
        // to the error branch below.
        selectedGiftCard.value?.peekContent()?.let { giftCard ->
            val paymentMethod = PaymentMethod(giftCard)
            viewModelScope.launch(Dispatchers.IO) {
                isLoading.postValue(true)

                try {
                    // The gift card is passed both as a generic PaymentMethod and as itself.
                    val onlineOrderResponse = CCOrderManager.shared.payWithGiftCard(paymentMethod,giftCard)

                    if (onlineOrderResponse.status == 3) {
                        isLoading.postValue(false)
                        navigateTo.postValue(Event(receipt))
                    } else {
                        onlineOrder.postValue(onlineOrderResponse)
                        // After a partial gift card payment the owed amount is recomputed from the
                        // order manager.
                        calculateRemainingAmount()
                    }
                } catch (e: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading.postValue(false)
                }
            }
        } ?: run {
            exception.postValue(Event("No Gift Card selected."))
        }
    }

    fun payWithFlexAccount() {
        // Same flow as payWithGiftCard, using the selected flex account.
        selectedFlexAccount.value?.peekContent()?.let { flexAccount ->
            val paymentMethod = PaymentMethod(flexAccount)
            viewModelScope.launch(Dispatchers.IO) {
                isLoading.postValue(true)

                try {
                    val onlineOrderResponse = CCOrderManager.shared.payWithFlexAccount(paymentMethod,flexAccount)

                    if (onlineOrderResponse.status == 3) {
                        isLoading.postValue(false)
                        navigateTo.postValue(Event(receipt))
                    } else {
                        onlineOrder.postValue(onlineOrderResponse)
                        // Partial flex payment: refresh the order and the owed amount.
                        calculateRemainingAmount()
                    }
                } catch (e: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading.postValue(false)
                }
            }
        } ?: run {
            exception.postValue(Event("No Flex Account selected."))
        }
    }

    fun getGiftCards(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val userId = CCAuthManager.shared().currentUser.id
                // Gift cards depend only on account and user, not on the payment integration, so
                // this can run before getPaymentMethods.
                val giftCardsResponse = CCDataService.shared().getCustomerGiftCards(accountId, userId)
                giftCards.postValue(giftCardsResponse.data)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun cancelOrder() {
        // Navigation is posted first so the UI leaves immediately; the cancel work runs in
        // GlobalScope, which viewModelScope's cancellation on clear does not reach, so it can
        // finish after this ViewModel is gone.
        navigateTo.postValue(Event(home))
        GlobalScope.launch(Dispatchers.IO, block = MakePaymentViewModelCancelOrderClosure())
    }

    fun getAccountCapabilities(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val capabilities = CCDataService.shared().getAccountCapabilities(accountId)

                // Flex accounts are fetched only when the account supports them; otherwise
                // flexAccounts keeps its previous value.
                if (capabilities.flexibleAccounts) {
                    val userId = CCAuthManager.shared().currentUser.id
                    val flexAccountsResponse = CCDataService.shared().getFlexAccounts(accountId,userId)
                    flexAccounts.postValue(flexAccountsResponse.data)
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading.postValue(false)
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Loads flex accounts without checking capabilities first.
     */
    fun getFlexAccounts(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                val userId = CCAuthManager.shared().currentUser.id
                val flexAccountsResponse = CCDataService.shared().getFlexAccounts(accountId,userId)
                flexAccounts.postValue(flexAccountsResponse.data)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }


    /**
     * Destination strings posted to navigateTo; home is sent on cancel and receipt after a full
     * payment.
     */
    companion object Navigation {
        const val home = "Home"
        const val receipt = "receipt"
        const val selectGiftCard = "selectGiftCard"
    }

}
