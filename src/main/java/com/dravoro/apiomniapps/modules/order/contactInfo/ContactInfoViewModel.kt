/*
 * Checks each section of the contact form and, when a section passes, stores it in shared SDK
 * state. Name, email and phone go onto the current order, while vehicle and address entries are
 * added to the current user. Each setter checks its required fields in order. For the first empty
 * one it posts that message to error and returns false; otherwise it stores the data and returns
 * true.
 */
package com.dravoro.apiomniapps.modules.order.contactInfo

import android.app.Application
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.customer.VehicleInfo
import com.dravoro.mobilesdk.models.order.DeliveryAddress

class ContactInfoViewModel(application: Application): BaseViewModel(application){

    /**
     * Only emptiness is checked, so a value of spaces passes, and additionalInfo is optional.
     * Example: make "A" with model "" posts "Model is required", returns false, and adds nothing.
     */
    fun setVehicleInfo(make: String, model: String, year: String, color: String, additionalInfo: String): Boolean{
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

        // A new VehicleInfo is added on every successful call, so repeated saves add further
        // entries; the fragment prefills from the list's last one.
        CCAuthManager.shared().currentUser.addVehicleInfo(vehicleInfo)

        return true
    }

    fun setDeliveryAddress(address: String, city: String, state: String, zipCode: String): Boolean {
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

        val deliveryAddress = DeliveryAddress()
        deliveryAddress.address = address
        deliveryAddress.city = city
        deliveryAddress.state = state
        deliveryAddress.zipCode = zipCode

        // Addresses follow the same pattern: each successful save adds a fresh DeliveryAddress to
        // the current user.
        CCAuthManager.shared().currentUser.addDeliveryAddress(deliveryAddress)

        return true
    }

    fun setUserInfo(firstName: String, lastName: String, email: String, phone: String): Boolean {
        if (firstName.isEmpty()) {
            error.postValue("First Name is required")
            return false
        }
        if (lastName.isEmpty()) {
            error.postValue("Last Name is required")
            return false
        }
        if (email.isEmpty()) {
            error.postValue("Email is required")
            return false
        }
        if (phone.isEmpty()) {
            error.postValue("Phone is required")
            return false
        }

        // These values go on the order itself, not the user, and initUi in the fragment reads them
        // back to prefill the name and contact fields.
        CCOrderManager.shared.currentOrder.firstName = firstName
        CCOrderManager.shared.currentOrder.lastName = lastName
        CCOrderManager.shared.currentOrder.email = email
        CCOrderManager.shared.currentOrder.phoneNumber = phone
        return true
    }
}
