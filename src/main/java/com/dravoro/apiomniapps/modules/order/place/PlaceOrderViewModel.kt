/*
 * Backs the order-placement screen by exposing LiveData for the online order, the signed-in
 * customer, a suggested time, the order type and one-off message events, and by forwarding user
 * actions to the shared order manager. Its coroutine actions run on the IO dispatcher. On failure
 * they log the exception and post its message as an event, and all but cancelOrder turn the
 * inherited loading flag on and off around the work. setupOrder needs suggestedTime to be set
 * first and fills mUnavailableItemsIds, which deleteLineItems then sends for removal.
 */
package com.dravoro.apiomniapps.modules.order.place

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.models.order.OnlineOrder
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PlaceOrderViewModel(application: Application) : BaseViewModel(application) {

    val onlineOrder = MutableLiveData<OnlineOrder>()
    /**
     * The first element is the dialog title and the second the body, as setupOrder posts them.
     */
    var message: MutableLiveData<Event<Pair<String, String>>> = MutableLiveData()
    /**
     * Must hold a value before setupOrder runs, or setupOrder only toggles the loading flag.
     */
    val suggestedTime: MutableLiveData<Event<Date>> = MutableLiveData()
    val currentUser = MutableLiveData<Customer>()
    val orderType = MutableLiveData<String?>()

    /**
     * Replaced by setupOrder with the IDs the order manager reports as unavailable; until then
     * deleteLineItems sends the initial empty list.
     */
    var mUnavailableItemsIds = arrayListOf<String>()

    init {
        // postValue delivers the order to observers on the main thread after construction rather
        // than during it.
        onlineOrder.postValue(CCOrderManager.shared.getOnlineOrder())
        refresh()
    }

    fun changeOrder() {
        CCOrderManager.shared.changeOrder()
    }

    fun deleteLineItems() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCOrderManager.shared.deleteLineItems(mUnavailableItemsIds)
            } catch (exceptionObj: Exception) {
                // Failures are logged, then the localized message, or toString when that is null,
                // is posted for display; finally clears the loading flag afterwards.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exceptionObj)
                exception.postValue(Event(exceptionObj.localizedMessage ?: exceptionObj.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun changeOrderType(type: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val order = CCOrderManager.shared.changeOrderType(type)
                // The order the manager returns replaces the observed one, so observers see the
                // new type.
                onlineOrder.postValue(order)
            } catch (exceptionObj: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exceptionObj)
                exception.postValue(Event(exceptionObj.localizedMessage ?: exceptionObj.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun setupOrder(name:String, email:String, phone:String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // Reading value on an IO thread misses any postValue that has not yet been applied
                // on the main thread.
                suggestedTime.value?.peekContent()?.let {
                    mUnavailableItemsIds = CCOrderManager.shared.setOrderTime(it)
                    // If even one ID comes back, the message is posted and neither the customer is
                    // set nor navigation made.
                    if (mUnavailableItemsIds.isNotEmpty())
                        message.postValue(Event(Pair("Items Not Available","Some items in your order are not available at the current time. Please select the desired action.")))
                    else {
                        CCOrderManager.shared.setDeliveryCustomer(name,email,phone,null)
                        // finally posts false again, so on this path loading is cleared twice.
                        isLoading.postValue(false)
                        navigateTo.postValue(Event(applyTip))
                    }
                }
            } catch (exceptionObj: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exceptionObj)
                exception.postValue(Event(exceptionObj.localizedMessage ?: exceptionObj.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun cancelOrder() {
        // GlobalScope lets the cancel continue after this ViewModel is cleared, and no loading
        // flag is shown.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                CCOrderManager.shared.cancelOrder()
                navigateTo.postValue(Event(home))
            } catch (exception: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exception)
                exception.printStackTrace()
                // Qualified because the catch parameter named exception shadows the inherited
                // LiveData.
                this@PlaceOrderViewModel.exception.postValue(Event(exception.localizedMessage ?: exception.toString()))
            }
        }
    }

    /**
     * Reads the current user on the caller's thread and posts it; init calls this once.
     */
    fun refresh() = currentUser.postValue(CCAuthManager.shared().getCurrentUser())

    /**
     * Destination keys that actions post through navigateTo.
     */
    companion object Navigation {

        const val applyTip = "applyTip"
        const val deliveryAddress = "deliveryAddress"
        const val home = "Home"
    }
}
