/*
 * Holds the signed-in customer for QRCodeFragment, posting CCAuthManager's current user once on
 * creation so observers receive it on the main thread.
 */
package com.dravoro.apiomniapps.modules.qrCode

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.models.customer.Customer

class QRCodeViewModel(application: Application) : BaseViewModel(application) {

    val user: MutableLiveData<Customer> = MutableLiveData()

    init {
        user.postValue(CCAuthManager.shared().currentUser)
    }

}
