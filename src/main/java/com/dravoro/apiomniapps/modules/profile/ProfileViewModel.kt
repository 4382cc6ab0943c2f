/*
 * Loads, edits and verifies the signed-in customer's profile through the SDK singletons, running
 * every network call in viewModelScope on Dispatchers.IO. Results leave through LiveData:
 * userResult carries the customer from fetchUser or updateProfile, imageUploadedUrl the uploaded
 * image URL, and the two Event-wrapped flags report a sent code and a verified token, while
 * failures go to the inherited error or exception LiveData. verifyUserName and verifyCode read
 * userResult.value, so a customer must already have been posted and applied before either is
 * called. userName, userId and channel hold the verification session until resetValues clears
 * them.
 */
package com.dravoro.apiomniapps.modules.profile

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.customer.Customer
import com.dravoro.mobilesdk.utilities.CCUtils
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Posted from background threads, so value read right after a post may still be the previous
     * customer.
     */
    val userResult = MutableLiveData<Customer>()
    val imageUploadedUrl = MutableLiveData<String>()
    val isVerificationCodeSent = MutableLiveData<Event<Boolean>>()
    val isVerificationTokenVerified = MutableLiveData<Event<Boolean>>()

    /**
     * Session state written only by verifyUserName; the empty strings and -1 mean no session,
     * matching resetValues.
     */
    var userName: String = ""
    var userId = -1L
    var channel = ""

    /**
     * Gets the current user's id from the auth manager, then fetches the full customer by that id;
     * isLoading is posted before launch so observers see loading at once, and finally clears it on
     * success or failure.
     */
    fun fetchUser() {
        isLoading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val user = CCAuthManager.shared().getCurrentUser(userId)
                userResult.postValue(user)
            } catch (ex: Exception) {
                // Names the first stack frame where the Throwable is built, inside the coroutine
                // block, or "Unknown" if the trace is empty.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                // Unlike uploadImage, no toString fallback, so the event may carry a null message.
                exception.postValue(Event(ex.localizedMessage))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Uploads a base64 image under a per-user key and publishes the returned URL.
     */
    fun uploadImage(accountId: Long, base64: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                // Random suffix in 0..10 for the stored image key
                val randomNumber = (0..10).random()
                // For user 42 and suffix 7 the key is "customers/42/profile-image-7"; the
                // inclusive range gives 11 possible keys.
                val key = "customers/$userId/profile-image-$randomNumber"
                val url = CCDataService.shared().uploadImage(accountId, userId, base64, key)
                imageUploadedUrl.postValue(url)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Validation runs on the caller's thread and the first failing check wins: a blank firstName
     * posts "Invalid firstName" and launches nothing.
     */
    fun updateProfile(
        firstName: String, lastName: String, email: String, phoneNumber: String?,
        dob: Date?, imageUrl: String?, id: String?, gender: String?
    ) {
        if (CCUtils.isStringEmpty(firstName)) {
            error.postValue("Invalid firstName")
            return
        }
        if (CCUtils.isStringEmpty(lastName)) {
            error.postValue("Invalid lastName")
            return
        }
        if (CCUtils.isStringEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error.postValue("Invalid email")
            return
        }
        isLoading.postValue(true)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val customer = Customer()
                // A null id fails the !! and a non-numeric id throws NumberFormatException; both
                // are caught below and reported through exception.
                val userId = id?.toLong()
                customer.id = userId!!
                customer.firstName = firstName
                customer.lastName = lastName
                customer.emailAddress = email
                customer.phoneNumber = phoneNumber
                customer.phoneNumber = phoneNumber
                customer.profileImage = imageUrl
                customer.gender = gender
                customer.dob = dob

                // The customer returned by the service, not the local one, replaces userResult.
                val newCustomer: Customer = CCDataService.shared().updateCustomer(customer)
                userResult.postValue(newCustomer)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                exception.postValue(Event(ex.localizedMessage))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Checks the username first; if that throws, the session fields stay unchanged.
     */
    fun verifyUserName(username: String, channelValue: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCDataService.shared().verifyUsername(username)
                this@ProfileViewModel.userName = username
                this@ProfileViewModel.channel = channelValue
                // Throws if no customer has been posted yet; the catch reports it.
                this@ProfileViewModel.userId =
                    this@ProfileViewModel.userResult.value!!.id
                // The code is requested for the stored id as text over the stored channel.
                val isSent = CCDataService.shared()
                    .sendVerificationCode(this@ProfileViewModel.userId.toString(), this@ProfileViewModel.channel)
                isVerificationCodeSent.postValue(Event(isSent))
                isLoading.postValue(false)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Sends a code for the given id and channel without touching the session fields; failures are
     * only logged, with no exception event.
     */
    fun sendVerificationCode(userId: String, channel: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val isSent = CCDataService.shared().sendVerificationCode(userId, channel)
                isVerificationCodeSent.postValue(Event(isSent))
                isLoading.postValue(false)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Verifies against userResult's id, not the stored userId; only a call that returns without
     * throwing posts true, and a failure posts an exception instead of false.
     */
    fun verifyCode(verificationToken: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCDataService.shared()
                    .verifyCode(this@ProfileViewModel.userResult.value!!.id.toString(), verificationToken)
                isVerificationTokenVerified.postValue(Event(true))
                isLoading.postValue(false)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Clears the session fields back to their initial values; the LiveData are left as they are.
     */
    fun resetValues() {
        userName = ""
        userId = -1L
        channel = ""
    }
}
