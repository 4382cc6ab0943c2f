/*
 * Runs username verification and gift-card transfer off the main thread and reports results to
 * observers through LiveData. Each call launches an IO coroutine in viewModelScope, raises the
 * inherited loading flag, calls the data service singleton and clears the flag in a finally block.
 * Results go to isUsernameVerified or isSuccessful, and failures are logged and posted as messages
 * on the inherited exception stream.
 */
package com.dravoro.apiomniapps.modules.giftCards.detail

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GiftCardDetailViewModel(application: Application) : BaseViewModel(application) {
    val isUsernameVerified = MutableLiveData<Event<Boolean>>()
    val isSuccessful = MutableLiveData<Boolean>()

    fun verify(username: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                CCDataService.shared().verifyUsername(username)
                isUsernameVerified.postValue(Event(true))
            }catch (e: DravoRoException) {
                // A 400 code counts as a rejected username, so it posts false rather than an error
                // message.
                if (e.code == 400) {
                    isUsernameVerified.postValue(Event(false))
                } else {
                    // The method name comes from the top frame of a new Throwable, with Unknown
                    // used when there are no frames.
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName  ?: "Unknown"} Error.", e)
                    getException().postValue(
                        Event(e.localizedMessage ?: e.toString())
                    )
                }
            }
            finally {
                // This runs on success and on failure, including exceptions other than
                // DravoRoException that this catch does not handle.
                isLoading().postValue(false)
            }
        }
    }

    fun transferGiftCard(
        accountId: Long,
        giftCardId: Long,
        email: String,
        firstName: String?,
        lastName: String?
    ) {
        // Kotlin parameters are read-only, so these local copies shadow them and can be cleared.
        var firstName = firstName
        var lastName = lastName
        // Recipient names are only sent when both are given
        if (firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) {
            firstName = null
            lastName = null
        }
        viewModelScope.launch (Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val senderId = CCAuthManager.shared().currentUser.id
                val result =
                    CCDataService.shared().transferGiftCard(accountId, "$giftCardId", senderId, email, firstName, lastName, "")
                isLoading().postValue(false)
                isSuccessful.postValue(result)
            } catch (e: Exception) {
                // Unlike verify, this catches any Exception and has no code-specific branch.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                getException().postValue(
                    Event(e.localizedMessage ?: e.toString())
                )
            }
            finally {
                isLoading().postValue(false)
            }
        }
    }

}
