/*
 * Validates a sign-up form and, if every check passes, creates the customer in a background
 * coroutine, logs them in with the same credentials and registers the device for push. Failures
 * come out through the base class's error and exception LiveData and progress through isLoading.
 * Success comes out as a one-shot userLoggedIn event.
 */
package com.dravoro.kikkle.modules.register

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.customer.NewCustomer
import com.dravoro.mobilesdk.utilities.CCUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Posted once with true, after creation and login have succeeded; wrapped in Event so an
     * observer handles it a single time.
     */
    val userLoggedIn = MutableLiveData<Event<Boolean>>()

    fun register(
        firstName: String, lastName: String, email: String, phone: String,
        password: String, rePassword: String, termsAccepted: Boolean
    ) {
        // Checks run in form order, and the first failure posts its message and stops; names and
        // email are checked trimmed, the password as typed.
        if (CCUtils.isStringEmpty(firstName.trim())) {
            error.postValue("Invalid first name")
            return
        }
        if (CCUtils.isStringEmpty(lastName.trim())) {
            error.postValue("Invalid last name")
            return
        }
        if (!CCUtils.isValidEmail(email.trim())) {
            error.postValue("Invalid email")
            return
        }
        // Phone is optional: an empty string skips the check, but "  " is not empty and goes to
        // isPhoneValid untrimmed.
        if (phone.isNotEmpty() && !CCUtils.isPhoneValid(phone)) {
            error.postValue("Invalid phone number")
            return
        }
        if (CCUtils.isStringEmpty(password)) {
            error.postValue("Invalid password")
            return
        }
        // Compared exactly, so "abc" and "abc " do not match.
        if (password != rePassword) {
            error.postValue("Passwords do not match")
            return
        }
        if (!termsAccepted) {
            error.postValue("Please accept the terms and conditions")
            return
        }

        // postValue instead of setValue because this block runs on an IO thread.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val newCustomer = NewCustomer()
                newCustomer.firstName = firstName.trim()
                newCustomer.lastName = lastName.trim()
                newCustomer.emailAddress = email.trim()
                if (phone.isNotEmpty()) newCustomer.phoneNumber = phone
                newCustomer.password = password
                newCustomer.accountId = CCAppManager.shared().accountId
                newCustomer.channel = "Mobile"
                newCustomer.source = CCAppManager.shared().deviceName()
                // If this throws, login and the token upload are skipped and the catch reports the
                // error.
                CCDataService.shared().createCustomer(newCustomer)

                // The new customer signs in with the same credentials
                CCAuthManager.shared().login(email.trim(), password)
                // uploadDeviceToken logs and swallows its own errors, so a failed device
                // registration still lets userLoggedIn fire.
                CCAppManager.shared().uploadDeviceToken()
                userLoggedIn.postValue(Event(true))
            } catch (ex: Exception) {
                // The top frame of a new Throwable gives the method name used as the log label.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                // Runs on success and failure alike, so the loading state always ends.
                isLoading.postValue(false)
            }
        }
    }
}
