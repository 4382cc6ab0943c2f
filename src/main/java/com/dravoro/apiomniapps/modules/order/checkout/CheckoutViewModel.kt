/*
 * Drives the checkout screen: it prepares the current order and tip choices, recalculates totals,
 * checks the order before placing it, places it and runs payments, and reports each outcome
 * through LiveData for the screen to observe. Most order state lives in the shared CCOrderManager,
 * and refreshOrder copies that state into the LiveData fields after each change. Network work runs
 * in viewModelScope coroutines on Dispatchers.IO. Results are sent with postValue, and failures
 * are logged and turned into Event messages. setup must run before any method that reads the
 * store, and placing an order follows this path: onSelectPlaceOrder, then verifyRecalculate, then
 * verifyOrderTime or createAndPlaceOrder, then makePayment.
 */
package com.dravoro.apiomniapps.modules.order.checkout

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.account.TipSuggestion
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.Order
import com.dravoro.mobilesdk.models.order.OrderLineItem
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import com.dravoro.mobilesdk.utilities.CCUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

class CheckoutViewModel(application: Application): BaseViewModel(application) {
    /**
     * When this is non-null, verifyRecalculate places the order and pays right away instead of
     * checking the order time first.
     */
    var scannedOrder: SaleStatus? = null
    val order = MutableLiveData<Order>()
    val onlineOrder = MutableLiveData<OnlineOrder>()
    val items = MutableLiveData<List<OrderLineItem>>()
    val isPartialPayment = MutableLiveData<Boolean>()
    val suggestedTime = MutableLiveData<Event<Date>>()
    var message = MutableLiveData<Event<Pair<String, String>>>()
    val defaultPaymentMethod = MutableLiveData<PaymentMethod>()
    val isPaymentMethodsLoading = MutableLiveData<Boolean>()
    val isRecalculatingLoading = MutableLiveData<Boolean>()
    val errorSelectPaymentMethod = MutableLiveData<Event<String>>()
    val calculationException = MutableLiveData<Event<String>>()
    val showPointClaimDialog = MutableLiveData<Event<Boolean>>()

    val saleStatus = MutableLiveData<String>()

    /**
     * This is set only by setup. recalculate, verifyRecalculate and createAndPlaceOrder read
     * store.id, so calling them before setup throws UninitializedPropertyAccessException.
     */
    private lateinit var store: Account
    /**
     * This must be set before setup runs, because setup reads it to decide whether to skip the
     * first recalculate.
     */
    var isOrderTypeClaimPoints: Boolean = false

    /**
     * verifyOrderTime replaces this whole list with the ids of items that are unavailable at the
     * order time.
     */
    var mUnavailableItemsIds = arrayListOf<String>()

    /* Region Tips */
    private val tip1 = TipSuggestion(15)
    /**
     * setup fills in each suggestion's amount from the online order total before the list is
     * posted to tips.
     */
    private val tip2 = TipSuggestion(18)
    private val tip3 = TipSuggestion(20)
    private val tip4 = TipSuggestion(30)
    val tips = MutableLiveData<List<TipSuggestion>>()

    val selectedTip = MutableLiveData<TipSuggestion>()
    /* End Region */

    /* Start Navigation Target*/
    companion object Navigation {
        // These strings are the targets posted through navigateTo. receipt is sent once a payment
        // returns status 3.
        const val applyTip = "applyTip"
        const val  receipt = "receipt"
    }
    /* End Navigation Target*/



    fun setup(store: Account) {
        // The store is stored first, because the recalculate and getPaymentMethods calls that
        // follow read it.
        this.store = store
        getPaymentMethods(this.store.id)
        if(!isOrderTypeClaimPoints) {
            recalculate()
        }
        // Tips are built only when the online order has a total. Without one, tips is never
        // posted, and selectedTip stays unchanged.
        CCOrderManager.shared.onlineOrder?.extras?.orderAmount?.total?.let {
            tip1.setAmountFromPercentage(it)
            tip2.setAmountFromPercentage(it)
            tip3.setAmountFromPercentage(it)
            tip4.setAmountFromPercentage(it)
            val tips = listOf(tip1, tip2, tip3, tip4)
            val tipStr = CCAppManager.shared().selectedStore.extras.orderSettings?.preSelectTipOption
            if(tipStr != null && !CCUtils.isStringEmpty(tipStr)) {
                // A suggestion is preselected when its percentage, truncated to a whole number,
                // matches the store setting as text. For example, a setting of "18" selects the 18
                // suggestion, while "18.0" or "17" selects nothing. selectedTip is set with value
                // rather than postValue, so setup must be called on the main thread.
                tips.firstOrNull { it.percentage.toInt().toString() == tipStr }?.let {
                    selectedTip.value = it
                }
            }
            this.tips.postValue(tips)
        }
    }
    fun setupScannedOrder(sale: SaleStatus, store: Account) {
        scannedOrder = sale
        // The shared order is cleared, bound to the store and rebuilt from the sale before setup.
        // This order matters because setup reads the shared online order to compute tips.
        CCOrderManager.shared.resetOrder()
        CCOrderManager.shared.setStore(store)
        CCOrderManager.shared.orderFrom(sale)
        setup(store)
        refreshOrder()
    }
    fun setPromoCode(value: String?) {
        CCOrderManager.shared.setPromoCode(value)
        recalculate()
    }
    fun recalculate() {
        // isRecalculatingLoading is separate from isLoading, so the screen can show recalculation
        // progress on its own. It is cleared in finally, so it resets on both success and failure.
        viewModelScope.launch(Dispatchers.IO) {
            isRecalculatingLoading.postValue(true)
            try {
                CCOrderManager.shared.calculateTaxesAndApplyRewards(store.id)
                refreshOrder()
            }catch (e: Exception) {
                // The log label is the method name of the top frame of a fresh stack trace, or
                // "Unknown" if there is no frame. The other handlers use the same pattern.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // These error codes mean the promo code can't be applied, so it is cleared
                if(e is DravoRoException && (e.code == 122
                    || e.code == 137
                    || e.code == 121
                    || e.code == 125)) {
                    CCOrderManager.shared.setPromoCode(null)
                }
                calculationException.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isRecalculatingLoading.postValue(false)
            }

        }
    }
    fun refreshOrder() {
        // This reads the shared manager directly and publishes the result with postValue, so any
        // thread can call it. When there is no online order, items becomes an empty list.
        val currentOrder = CCOrderManager.shared.currentOrder
        val onlineOrder = CCOrderManager.shared.onlineOrder
        val items = onlineOrder?.extras?.lineItems ?: emptyList()
        this.items.postValue(items)
        this.order.postValue(currentOrder)
        this.onlineOrder.postValue(CCOrderManager.shared.onlineOrder)
    }
    fun makeGiftCardPayment(giftCard: GiftCard?) {
        // The payment method is built before the coroutine starts, so a constructor failure here
        // is thrown to the caller instead of being posted to exception.
        val paymentMethod = PaymentMethod(giftCard)
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val sale = CCOrderManager.shared.payWithGiftCard(paymentMethod, giftCard)

                // Status 3 leads to the receipt. Any other status clears the manager's payment
                // methods, refreshes the order, and sets isPartialPayment from the status. A
                // status outside 1 to 4 leaves isPartialPayment unchanged.
                if(sale.status == 3) {
                    isLoading.postValue(false)
                    navigateTo.postValue(Event(receipt))
                } else {
                    CCOrderManager.shared.resetPaymentMethods()
                    refreshOrder()
                    when (sale.status) {
                        1, 2 -> {
                            isPartialPayment.postValue(false)
                        }
                        3, 4 -> {
                            isPartialPayment.postValue(true)
                        }
                    }
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun makeFlexAccountPayment(flexAccount: FlexAccount) {
        val paymentMethod = PaymentMethod(flexAccount)
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val sale = CCOrderManager.shared.payWithFlexAccount(paymentMethod, flexAccount)

                if (sale.status == 3) {
                    isLoading.postValue(false)
                    navigateTo.postValue(Event(receipt))
                } else {
                    CCOrderManager.shared.resetPaymentMethods()
                    refreshOrder()
                    when (sale.status) {
                        1, 2 -> {
                            isPartialPayment.postValue(false)
                        }
                        3, 4 -> {
                            isPartialPayment.postValue(true)
                        }
                    }
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun makeCreditCardPayment(method: PaymentMethod) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // Unlike the gift card and flex account paths, a credit card payment that does not
                // reach status 3 keeps the manager's payment methods and does not reset them.
                val sale = CCOrderManager.shared.payWithCreditCard(method)

                if (sale.status == 3) {
                    isLoading.postValue(false)
                    navigateTo.postValue(Event(receipt))
                } else {
                    refreshOrder()
                    when (sale.status) {
                        1, 2 -> {
                            isPartialPayment.postValue(false)
                        }
                        3, 4 -> {
                            isPartialPayment.postValue(true)
                        }
                    }
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun verifyOrderTime() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // When the order has no date and time, the check uses the current moment.
                val orderTime = CCOrderManager.shared.currentOrder.dateTime ?: Date()
                val verify = CCOrderManager.shared.verifyTime(orderTime)
                isLoading.postValue(false)
                // The second value of the pair holds the unavailable item ids, and the first holds
                // the suggested time. If either value needed here is null, the !! throws, and the
                // catch below reports it as an ordinary exception.
                mUnavailableItemsIds = verify.second!!
                // Any unavailable item produces a message instead of a suggested time. Only an
                // empty list lets the flow go on to suggestedTime.
                if(verify.second!!.isNotEmpty()) {
                    message.postValue(Event(Pair("Items Not Available",
                        "Some items in your order are not available at the current time. Please select the desired action.")))
                } else {
                    suggestedTime.postValue(Event(verify.first!!))
                }

            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }

        }
    }
    fun changeOrder() {
        CCOrderManager.shared.changeOrder()
    }
    fun createAndPlaceOrder() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // A null order ends the flow quietly. A non-null order starts makePayment, which
                // launches its own coroutines. isLoading is cleared here in finally and then set
                // again by those payment coroutines.
                val order = CCOrderManager.shared.createAndPlaceOrder(store.id)
                if (order != null) {
                    makePayment()
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun makePayment() {
        // Each selection that is not null launches its own payment coroutine. If more than one of
        // gift card, flex account and credit card is selected, all of them are charged
        // independently.
        CCOrderManager.shared.selectedGiftCard?.let {
            makeGiftCardPayment(it)
        }
        CCOrderManager.shared.selectedFlexAccount?.let {
            makeFlexAccountPayment(it)
        }
        CCOrderManager.shared.selectCreditCard?.let {
            makeCreditCardPayment(it)
        }
    }
    fun onSelectPlaceOrder() {
        if(CCOrderManager.shared.onlineOrder == null)
            return

        if(CCOrderManager.shared.currentOrder.items.isNullOrEmpty())
            return

        val onlineOrder = CCOrderManager.shared.onlineOrder!!
        val onlineOrderId = onlineOrder.id
        // An online order with status 1 and at least one payment skips validation and
        // recalculation and goes straight to payment.
        if (onlineOrder.status == 1 && (onlineOrder.extras?.payments?.size ?: 0) > 0) {
            makePayment()
            return
        }

        val order = CCOrderManager.shared.currentOrder
        // The checks run in order and stop at the first failure: payment method, then the delivery
        // address for "delivery", then vehicle details for "curbSide". Only an order that passes
        // all of them is recalculated and placed.
        if (CCOrderManager.shared.selectCreditCard == null
            && CCOrderManager.shared.selectedGiftCard == null
            && CCOrderManager.shared.selectedFlexAccount == null) {
            errorSelectPaymentMethod.postValue(Event("Please select a payment method"))
        }else if(order.type == "delivery" && order.deliveryAddress == null) {
            errorSelectPaymentMethod.postValue(Event("Delivery Address is required."))
        } else if(order.type == "curbSide" && order.vehicleInfo == null) {
            errorSelectPaymentMethod.postValue(Event("Curbside is required."))
        }else {
            verifyRecalculate()
        }
    }
    private fun verifyRecalculate() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // Totals are recalculated again just before placing the order. A failure here ends
                // the flow with an exception event and places nothing.
                CCOrderManager.shared.calculateTaxesAndApplyRewards(store.id)
                refreshOrder()
                // Ordinary orders go on to the time check, and scanned orders are placed directly.
                // Both next steps launch new coroutines, so this method's finally can clear
                // isLoading while they start.
                if(scannedOrder == null) {
                    isLoading.postValue(false)
                    verifyOrderTime()
                }else {
                    createAndPlaceOrder()
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun applyTip(customTip: String) {
        // Only whole-number text is applied. For example, "250" sets 250, while "2.50", "" or
        // "abc" leave the tip unchanged. The order is refreshed either way.
        customTip.toLongOrNull()?.let {
            CCOrderManager.shared.setTipAmount(it)
        }
        refreshOrder()
    }
    fun claimPoints(store: Account?, saleStatus: SaleStatus?) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                // A missing store or sale passes a null store id or an empty external id to the
                // service. Only a true result opens the points dialog, and false shows nothing.
                val result = CCDataService.shared().claimSale(
                    store?.id,
                    userId,
                    saleStatus?.order?.externalId ?: ""
                )
                if (result) {
                    showPointClaimDialog.postValue(Event(true))
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(
                    Event(
                        e.localizedMessage ?: e.toString()
                    )
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    fun getPaymentMethods(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isPaymentMethodsLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                // A DravoRoException while looking up the integration becomes null. The null then
                // makes the coroutine return early, with no error shown, and the finally block
                // still clears the loading flag.
                val pmIntegration = try { CCDataService.shared().getPaymentMethodIntegration(accountId) } catch (e: DravoRoException) { null }
                val result = CCDataService.shared().getPaymentMethods(accountId, userId, (pmIntegration ?: return@launch).id)
                if(result.data.isNotEmpty()) {
                    // The method marked as default wins, and otherwise the first one is used. For
                    // example, [A, B marked default] selects B, while [A, B] with no default
                    // selects A. The chosen method is also set on the shared order manager.
                    val default = result.data.firstOrNull { it.isDefault == true } ?: result.data.first()
                    CCOrderManager.shared.set(default)
                    defaultPaymentMethod.postValue(default)
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isPaymentMethodsLoading.postValue(false)
            }
        }
    }

}
