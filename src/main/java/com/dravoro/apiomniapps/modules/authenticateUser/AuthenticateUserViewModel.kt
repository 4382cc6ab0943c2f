/*
 * Holds the state of the account-verification flow and runs its two network steps on the IO
 * dispatcher: checking a user name and sending a code, then checking the code the user enters.
 * Results reach the screen only through LiveData posted from background threads. isLoading
 * brackets each call, and failures are logged and posted as an exception event.
 */
package com.dravoro.apiomniapps.modules.authenticateUser

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.customer.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AuthenticateUserViewModel(application: Application) : BaseViewModel(application) {

    val user = MutableLiveData<Customer>()
    val isVerificationCodeSent = MutableLiveData<Boolean>()
    val isVerificationTokenVerified = MutableLiveData<Boolean>()
    private val isPasswordUpdated = MutableLiveData<Boolean>()

    var userName = ""
    /**
     * -1 means no id has been taken from the current user yet.
     */
    var userId: Long = -1
    var channel = ""

    init {
        // postValue is used here too, so these starting values reach observers asynchronously on
        // the main thread.
        isVerificationCodeSent.postValue(false)
        isVerificationTokenVerified.postValue(false)
        isPasswordUpdated.postValue(false)

        // Get Value from SDK
        user.postValue(CCAuthManager.shared().currentUser)
    }

    fun resetValues() {
        isVerificationCodeSent.postValue(false)
        isVerificationTokenVerified.postValue(false)
        isPasswordUpdated.postValue(false)
        // Null clears the user; reset, by contrast, reloads it from the auth manager and leaves
        // userName, userId and channel untouched.
        this.user.postValue(null)

        userName = ""
        userId = -1
        channel = ""
    }

    /**
     * Method to verify valid user name
     */
    fun verifyUserName(username: String, channelValue: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                // If this call throws, the catch runs and userName, channel and userId keep their
                // previous values.
                CCDataService.shared().verifyUsername(username)
                userName = username
                channel = channelValue
                // The id comes from the signed-in customer, not from the verified user name; if
                // user holds no value, !! throws and the catch reports it.
                userId = this@AuthenticateUserViewModel.user.value?.id!!
                val response = CCDataService.shared().sendVerificationCode(userId.toString(), channel)
                // Only a true response makes the screen switch to the code-input panel.
                isVerificationCodeSent.postValue(response)
                isLoading().postValue(false)
            } catch (e: Exception) {
                // The log label uses the method name at the top of a new Throwable's stack trace,
                // or Unknown when the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Method to Verify Verification Code
     */
    fun verifyCode(userId: String, verificationToken: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                // No result is read; success is signalled by returning without throwing.
                CCDataService.shared().verifyCode(userId, verificationToken)
                // If no exception thrown, means successful
                isVerificationTokenVerified.postValue(true)
                isLoading().postValue(false)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun reset() {
        isVerificationCodeSent.postValue(false)
        isVerificationTokenVerified.postValue(false)
        isPasswordUpdated.postValue(false)
        this.user.postValue(CCAuthManager.shared().currentUser)
    }
}
