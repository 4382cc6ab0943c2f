/*
 * View model for the main screen that adds the selected store, an order-placed flag and a
 * mobile-ordering check to the base channels.
 */
package com.dravoro.apiomniapps.modules

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.account.Account

class MainViewModel(application: Application) : BaseViewModel(application) {
    val selectedStore = MutableLiveData<Account>()
    val orderPlaced = MutableLiveData<Boolean>()

    val isMobileOrderingEnabled: Boolean
        get() {
            // This reads the SDK singleton, not selectedStore, and a null store or capabilities
            // yields false.
            CCAppManager.shared().selectedStore?.capabilities?.let { return it.mobileOrdering }
            return false
        }
}
