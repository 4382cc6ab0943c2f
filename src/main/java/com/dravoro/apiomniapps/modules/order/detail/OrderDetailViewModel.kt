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
        navigateTo.postValue(Event(home))

        // The order is cancelled in the background; the screen leaves right away
        GlobalScope.launch(Dispatchers.IO) {
            try {
                CCOrderManager.shared.cancelOrder()
            } catch (exception: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", exception)
                exception.printStackTrace()
            }
        }
    }

    companion object Navigation {
        const val placeOrder = "PlaceOrder"
        const val home = "Home"
    }
}
