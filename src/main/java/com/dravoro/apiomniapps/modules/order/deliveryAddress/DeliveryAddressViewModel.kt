/*
 * Supplies the delivery address screen with the user's last saved address and checks and saves a
 * new one. validate tests the four fields in a fixed order and posts a message for the first empty
 * one. When all are filled, it adds the address to the current user in memory. It then starts a
 * background upload and returns true without waiting for the upload's result.
 */
package com.dravoro.apiomniapps.modules.order.deliveryAddress

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeliveryAddressViewModel(application: Application) : BaseViewModel(application) {

    val deliveryAddress = MutableLiveData<DeliveryAddress>()

    init {
        // lastOrNull gives null for an empty list, and that null is what gets posted.
        val lastDeliveryAddress =
            CCAuthManager.shared().currentUser.deliveryAddressesList.lastOrNull()
        deliveryAddress.postValue(lastDeliveryAddress)
    }

    fun validate(address: String, city: String, state: String, zipCode: String): Boolean {
        // Only the first empty field is reported: with address filled and both city and state
        // empty, just "City is required" is posted.
        if (address.isEmpty()) {
            error.postValue("Address is required")
            return false
        } else if (city.isEmpty()) {
            error.postValue("City is required")
            return false
        } else if (state.isEmpty()) {
            error.postValue("State is required")
            return false
        } else if (zipCode.isEmpty()) {
            error.postValue("Zip Code  is required")
            return false
        } else {
            val deliveryAddress = DeliveryAddress()
            deliveryAddress.address = address
            deliveryAddress.city = city
            deliveryAddress.state = state
            deliveryAddress.zipCode = zipCode
            // The in-memory user is updated before the upload and is not rolled back if the upload
            // fails.
            CCAuthManager.shared().currentUser.addDeliveryAddress(deliveryAddress)

            // GlobalScope is not tied to this view model, so the upload keeps running after the
            // screen closes.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    CCDataService.shared().updateCustomerDeliveryAddress(CCAppManager.shared().accountId, CCAuthManager.shared().currentUserId, deliveryAddress )
                }catch (e:Exception){
                    e.printStackTrace()
                    // Prefix the log message with the name of the current method
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                }

            }

        }

        return true
    }

}
