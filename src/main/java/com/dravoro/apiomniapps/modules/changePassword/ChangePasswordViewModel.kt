/*
 * Holds the state of a password-change request. changePassword runs the SDK call in an IO
 * coroutine and reports back through LiveData that the fragment observes: isLoading around the
 * call, isPasswordUpdated with the boolean result, and exception with an Event carrying the
 * failure message.
 */
package com.dravoro.apiomniapps.modules.changePassword

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCDataService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChangePasswordViewModel(application: Application) : BaseViewModel(application) {

    val isPasswordUpdated = MutableLiveData<Boolean>()

    fun changePassword(userId: String, newPassword:String) {
        // Because this block runs off the main thread, every update uses postValue rather than
        // setValue.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val result = CCDataService.shared().changePasswordWithUserName(userId ,newPassword  )
                isPasswordUpdated.postValue(result)
                isLoading.postValue(false)
            } catch (e: Exception) {
                // The method name is taken from a freshly built stack trace, with "Unknown" used
                // when that trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs on success and failure alike, so the loading indicator is cleared even when
                // the call throws.
                isLoading.postValue(false)
            }
        }
    }
}
