/*
 * Gives the receipt screen the shared order manager's current online order as LiveData. It calls
 * resetOrder on that manager when this view model is cleared.
 */
package com.dravoro.apiomniapps.modules.order.receipt

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OnlineOrder

class ReceiptViewModel(application: Application) : BaseViewModel(application) {

    val onlineOrder = MutableLiveData<OnlineOrder>()

    init {
        // postValue hands the value to the main thread later, so observers get the order after
        // init returns, not during it.
        onlineOrder.postValue(CCOrderManager.shared.currentOrder.onlineOrder)
    }

    override fun onCleared() {
        // Reset the current order once the receipt is cleared
        super.onCleared()
        CCOrderManager.shared.resetOrder()
    }

    fun isScannedOrder(): Boolean = CCOrderManager.shared.currentOrder.scanned
}
