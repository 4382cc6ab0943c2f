/*
 * Backs the order summary: republishes the current order from CCOrderManager.shared, places it,
 * cancels it and loads recommended items for a store account. Placing and recommendations run in
 * viewModelScope on the IO dispatcher, with isLoading set around them. Navigation goes through
 * navigateTo, using the destination names in the Navigation companion.
 */
package com.dravoro.apiomniapps.modules.order.summary

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.apiomniapps.modules.order.cart.recommendedItems
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.catalog.Item
import com.dravoro.mobilesdk.models.order.Order
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrderSummaryViewModel(application: Application) : BaseViewModel(application) {

    val currentOrder = MutableLiveData<Order>()
    val recommendations = MutableLiveData<Event<List<Item>>>()

    init {
        currentOrder()
    }

    /** Publishes the current cart again (called when the screen is shown). */
    fun currentOrder() {
        currentOrder.postValue(CCOrderManager.shared.currentOrder)
    }

    /** Saves the instructions, places the order on the server and moves on to the order detail. */
    fun proceed(instructions: String) {
        // Set on the calling thread before the launch, so the instructions are already on the
        // order when place runs.
        CCOrderManager.shared.currentOrder.instructions = instructions

        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCOrderManager.shared.place()
                isLoading.postValue(false)
                // orderDetail is posted only after place returns; a failure posts the error
                // message instead, and no destination is posted.
                navigateTo.postValue(Event(orderDetail))
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun cancelOrder() {
        // Home is posted before the cancellation starts, so the screen leaves at once. The server
        // call then runs in GlobalScope, which is not cancelled when this view model is cleared,
        // and a failure is only logged.
        navigateTo.postValue(Event(home))

        GlobalScope.launch(Dispatchers.IO) {
            try {
                CCOrderManager.shared.cancelOrder()
            } catch (exception: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exception)
                exception.printStackTrace()
            }
        }
    }

    fun getRecommendations(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                // recommendedItems comes from the cart package; a null result posts nothing, while
                // any list, even an empty one, is posted.
                recommendedItems(accountId)?.let { recommendations.postValue(Event(it)) }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    companion object Navigation {
        const val orderDetail = "OrderDetail"
        const val home = "Home"
    }
}
