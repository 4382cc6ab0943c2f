/*
 * Holds the order type and time chosen for an order and checks vehicle and delivery-address input
 * before saving it. Type and time are published through LiveData with postValue, and the chosen
 * time is also kept in dateTime so onDone can copy it onto the SDK's current order. Both
 * validators stop at the first empty required field, post its message to the inherited error
 * LiveData and return false. Only when every required field is filled do they attach a new record
 * to the current user and return true.
 */
package com.dravoro.apiomniapps.modules.order.timeAndType

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import com.dravoro.mobilesdk.models.order.DeliveryAddress
import java.util.Date

class OrderTimeAndTypeViewModel(application: Application) : BaseViewModel(application) {

    val orderType = MutableLiveData<String>()
    val orderTime = MutableLiveData<Date>()
    /**
     * Set at once by onOrderTimeChanged, whereas orderTime gets its value later through postValue,
     * so onDone reads this field rather than the LiveData.
     */
    var dateTime: Date? = null

    fun changeOrderType(type: String) {
       orderType.postValue(type)
    }

    /**
     * A null date is stored and posted like any other value, which clears the chosen time.
     */
    fun onOrderTimeChanged(dateTime: Date?
    ) {
        this.dateTime = dateTime
        orderTime.postValue(dateTime)
    }
    fun validateVehicleInfo(
        make: String,
        model: String,
        year: String,
        color: String,
        additionalInfo: String
    ): Boolean {

        // Checks run in parameter order, so with make and year both empty only "Make is required"
        // is posted. The check is for zero length only, so a blank "  " passes, and additionalInfo
        // is never checked.
        if (make.isEmpty()) {
            error.postValue("Make is required")
            return false
        }

        if (model.isEmpty()) {
            error.postValue("Model is required")
            return false
        }

        if (year.isEmpty()) {
            error.postValue("Year is required")
            return false
        }

        if (color.isEmpty()) {
            error.postValue("Color is required")
            return false
        }

        val vehicleInfo = VehicleInfo()
        vehicleInfo.make = make
        vehicleInfo.model = model
        vehicleInfo.year = year
        vehicleInfo.color = color
        vehicleInfo.additionalInfo = additionalInfo

        // Each successful call adds another VehicleInfo, and this method does no duplicate check
        // first.
        CCAuthManager.shared().currentUser.addVehicleInfo(vehicleInfo)

        return true
    }

    /**
     * Returns true in every case. The string is written straight onto the current order, so an
     * empty value is stored as it is.
     */
    fun setTableNumber(tableNumber: String): Boolean {
        CCOrderManager.shared.currentOrder.tableNumber=tableNumber
        return true
    }

    fun validateDeliveryAddress(
        address: String,
        city: String,
        state: String,
        zipCode: String
    ): Boolean {

        if (address.isEmpty()) {
            error.postValue("Address is required")
            return false
        }

        if (city.isEmpty()) {
            error.postValue("City is required")
            return false
        }

        if (state.isEmpty()) {
            error.postValue("State is required")
            return false
        }

        if (zipCode.isEmpty()) {
            error.postValue("Zip Code  is required")
            return false
        }

        val newAddress = DeliveryAddress()
        newAddress.address = address
        newAddress.city = city
        newAddress.state = state
        newAddress.zipCode = zipCode

        CCAuthManager.shared().currentUser.addDeliveryAddress(newAddress)

        return true
    }


    /**
     * Writes the last value given to onOrderTimeChanged, including null, and writes null if that
     * method was never called.
     */
    fun onDone(
    ) {
        CCOrderManager.shared.currentOrder.dateTime = dateTime
    }
}
