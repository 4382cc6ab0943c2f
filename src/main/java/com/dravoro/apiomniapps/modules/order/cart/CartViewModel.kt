/*
 * Backs a cart screen by publishing the shared current order, its items and its online order
 * through LiveData, and by turning quantity, deletion and promo-code changes into order
 * recalculations. Each edit calls recalculate(), which cancels any running calculation and
 * computes taxes and rewards for the store on the IO dispatcher. It then rebuilds the current
 * order's items from the returned line items and calls refreshOrder(), which sets the LiveData on
 * the main thread. The inherited loading flag is raised before background work and lowered by
 * refreshOrder or by the error paths. Checkout, cancellation and recommendation loading report
 * failures through the inherited exception event.
 */
package com.dravoro.apiomniapps.modules.order.cart

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CatalogManager
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.catalog.Item
import com.dravoro.mobilesdk.models.order.OnlineOrder
import com.dravoro.mobilesdk.models.order.Order
import com.dravoro.mobilesdk.models.order.OrderItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The store's id is the account passed to the tax and rewards calculation, and construction
 * publishes the current order at once.
 */
class CartViewModel(val store: Account, application: Application) : BaseViewModel(application) {
    companion object Navigation {
        /**
         * Posted through navigateTo once checkout succeeds.
         */
        val orderSummary = "OrderSummary"
    }

    /** canceled when recalculate() requests are received while previous one is executing  */
    private var calculationRequest: Job? = null
    /** fired when a calculation error occurs that does not reset the promo code  */
    var showCalculationError: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Carries the item and its list position; decrementQuantity posts it instead of removing the
     * item itself.
     */
    val deleteOrderItem = MutableLiveData<Event<Pair<OrderItem, Int>>>()
    val order: MutableLiveData<Order> = MutableLiveData()
    val onlineOrder = MutableLiveData<OnlineOrder>()
    val items = MutableLiveData<List<OrderItem>>()
    val recommendations = MutableLiveData<Event<List<Item>>>()

    init {
        refreshOrder()
    }

    /**
     * Looks up suggestions in the selected store by the item's quantitySuggestion extra; an empty
     * list makes the quantity methods use the item's own increment and decrement.
     */
    private fun getQuantitySuggestions(orderItem: OrderItem): List<String> {
        return CCAppManager.shared().selectedStore
            .getQuantitySuggestions(orderItem.item.extras?.quantitySuggestion)?.quantityValues
            ?: emptyList()
    }

    fun decrementQuantity(orderItem: OrderItem, index: Int) {
        val suggestions = getQuantitySuggestions(orderItem)
        val currentQuantity = orderItem.displayQuantity()

        if (suggestions.isNotEmpty()) {
            // With suggestions ["1","2","5"], quantity 2 gives index 1 and steps down to 1.0;
            // quantity 1 gives index 0 and quantity 3 gives -1, and both post the delete event.
            val currentIndex = suggestions.indexOfFirst { currentQuantity == it.toDouble() }
            if (currentIndex > 0) {
                orderItem.quantity = suggestions[currentIndex - 1].toDouble()
            } else {
                deleteOrderItem.postValue(Event(Pair(orderItem, index)))
            }
        } else {
            orderItem.decrementQuantity()
        }

        // refreshOrder publishes the local edit at once, while recalculate runs in the background
        // and refreshes again when it finishes.
        recalculate()
        refreshOrder()
    }

    fun incrementQuantity(orderItem: OrderItem, index: Int) {
        val suggestions = getQuantitySuggestions(orderItem)
        val currentQuantity = orderItem.displayQuantity()

        if (suggestions.isNotEmpty()) {
            val currentIndex = suggestions.indexOfFirst { currentQuantity == it.toDouble() }
            // A quantity not in the list gives -1, so it jumps to the first suggestion; at the
            // last suggestion, such as 5 in ["1","2","5"], nothing changes.
            if (suggestions.size - 1 > currentIndex) {
                orderItem.quantity = suggestions[currentIndex + 1].toDouble()
            }
        } else {
            orderItem.incrementQuantity()
        }

        recalculate()
        refreshOrder()
    }

    fun delete(orderItem: OrderItem, index: Int) {
        // Removes by position in the order manager; the list is republished only when recalculate
        // finishes.
        CCOrderManager.shared.deleteItem(index)
        recalculate()
    }

    fun setPromoCode(value: String?) {
        CCOrderManager.shared.setPromoCode(value)
        recalculate()
    }

    fun refreshOrder() {
        // The order is read on the calling thread, while the LiveData are set inside uiThread
        // because setting a value must happen on the main thread.
        val currentOrder = CCOrderManager.shared.currentOrder
        doAsync {
            uiThread {
                items.value = currentOrder.items
                order.value = currentOrder
                onlineOrder.value = CCOrderManager.shared.onlineOrder
            }
            isLoading().postValue(false)
        }
    }

    fun recalculate() {
        // If there is previous request running, cancel it first.
        calculationRequest?.cancel()

        isLoading().postValue(true)

        calculationRequest = viewModelScope.launch(Dispatchers.IO) {
            try {
                val order = CCOrderManager.shared
                    .calculateTaxesAndApplyRewards(store.id)

                // A newer recalculate may have cancelled this job during the blocking call, and
                // returning keeps the stale result from overwriting the items.
                if (!isActive) return@launch

                val catalog = CatalogManager.shared().catalog
                val orderItems: MutableList<OrderItem> = mutableListOf()
                order.extras?.let { extras ->
                    extras.lineItems?.let { lineItems ->
                        for (lineItem in lineItems) {
                            // Each line item is matched against the current catalog, and any that
                            // yields null is dropped.
                            val orderItem = OrderItem().OrderItem(lineItem, catalog)
                            orderItem?.let { orderItems.add(it) }
                        }
                    }
                }
                // The server-calculated items replace the local ones before they are published.
                CCOrderManager.shared.currentOrder.items = (orderItems)
                refreshOrder()
            }
            catch (e: Exception) {
                isLoading().postValue(false)

                // These error codes are reported to the user and clear the promo code
                if (e is DravoRoException && arrayListOf(122,137,121,125).contains(e.code)) {
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                    CCOrderManager.shared.setPromoCode(null)
                    // Starts a fresh calculation with the promo code cleared and stores it as the
                    // new calculationRequest.
                    recalculate()
                } else {
                    showCalculationError.postValue(true)
                }

                // The log label is the method name of the first stack frame of a new Throwable, or
                // "Unknown".
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
            }
        }
    }

    fun checkout(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                CCOrderManager.shared.checkout(accountId)
                isLoading().postValue(false)
                // The loading flag is lowered here and again in finally.
                navigateTo.postValue(Event(orderSummary))
            }
            catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun cancelOrder() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                CCOrderManager.shared.cancelOrder()
                isLoading().postValue(false)
            }  catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun getRecommendations(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)

            try {
                // When no SKUs are recommended, the call returns null, nothing is posted, and
                // observers see no event.
                recommendedItems(accountId)?.let {
                    this@CartViewModel.recommendations.postValue(Event(it))
                }
                isLoading().postValue(false)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading().postValue(false)
            }
        }
    }
}

/** The items the server recommends for the current order, loaded from the store's catalog; null when it names none. */
internal fun recommendedItems(accountId: Long): List<Item>? {
    // This is a blocking call, so getRecommendations runs it on the IO dispatcher.
    val recommendations = CCOrderManager.shared.getRecommendations(accountId)
    // A null recommendation list becomes empty, and blank SKUs are dropped.
    val sku = recommendations.extras.recommendations?.map { it.recommendedSku }
        ?.filter { it.isNotEmpty() } ?: emptyList()

    if (sku.isEmpty()) return null
    // The recommended SKUs are fetched into the catalog before it is scanned, so they can be found
    // below.
    CatalogManager.shared().fetchItems(accountId, null, sku)

    val catalog = CatalogManager.shared().catalog
    val recommendedItems: MutableList<Item> = mutableListOf()
    // This line is reached only with a non-null list. Recommendations keep the server's order, and
    // each is added at most once, and only if its SKU is among the catalog items, so the result
    // can be an empty list.
    for (recommendation in recommendations.extras.recommendations) {
        for (item in catalog.items) {
            if (item.sku == recommendation.recommendedSku) {
                val recommendedItem = catalog.getItemFromCatalogSku(recommendation.recommendedSku)
                // The suggested discount is stored on the item returned by the catalog.
                recommendedItem.recommendedDiscount = recommendation.suggestedDiscount
                recommendedItems.add(recommendedItem)
                break
            }
        }
    }
    return recommendedItems
}
