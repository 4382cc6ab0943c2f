/*
 * Exposes the SDK's current online order as LiveData, posting it once at creation. Later changes
 * to that order are not posted again here.
 */
package com.dravoro.apiomniapps.modules.order.yourOrder

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.order.OnlineOrder

class YourOrderViewModel(application: Application) : BaseViewModel(application) {
    val onlineOrder = MutableLiveData<OnlineOrder>()

    init {

        onlineOrder.postValue(CCOrderManager.shared.onlineOrder)
    }
}
