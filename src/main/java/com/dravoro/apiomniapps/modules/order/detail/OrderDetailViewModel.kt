/*
 * Shows the order held in CCOrderManager.shared.onlineOrder and cancels it on request. The order
 * is read once, when the model is built, and posted to onlineOrder. cancelOrder calls the manager
 * on the IO dispatcher and posts the home destination only after that call returns; a failure is
 * logged and its message posted instead.
 */
package com.dravoro.apiomniapps.modules.order.detail

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OnlineOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class OrderDetailViewModel(application: Application) : BaseViewModel(application) {

    val onlineOrder = MutableLiveData<OnlineOrder>()

    init {
        onlineOrder.postValue(CCOrderManager.shared.onlineOrder)
    }

    fun cancelOrder() {
        // The order is cancelled in the background; the screen leaves once the server has cancelled it
        GlobalScope.launch(Dispatchers.IO) {
            try {
                CCOrderManager.shared.cancelOrder()
                navigateTo.postValue(Event(home))
            } catch (exception: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exception)
                exception.printStackTrace()
                // Qualified because the catch parameter named exception hides the inherited
                // exception LiveData.
                this@OrderDetailViewModel.exception.postValue(Event(exception.localizedMessage ?: exception.toString()))
            }
        }
    }

    companion object Navigation {
        const val placeOrder = "PlaceOrder"
        const val home = "Home"
    }
}
