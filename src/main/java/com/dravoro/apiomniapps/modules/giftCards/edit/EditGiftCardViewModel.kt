/*
 * Uploads gift card images and saves gift card edits for the signed-in user, doing the work on the
 * IO dispatcher and reporting results through LiveData. uploadImage posts the URL it gets back to
 * imageUploadedUrl, and editGiftCard posts a success flag to isSuccessful. Both methods use the
 * inherited isLoading and exception values the same way.
 */
package com.dravoro.apiomniapps.modules.giftCards.edit

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EditGiftCardViewModel(application: Application): BaseViewModel(application) {

    val isSuccessful = MutableLiveData<Boolean>()
    val imageUploadedUrl = MutableLiveData<String>()

    fun editGiftCard(accountId: Long, giftCardId: Long, imageUrl:String ,videoUrl: String, removeImage: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val customerId =  CCAuthManager.shared().currentUser.id
                val response = CCDataService.shared().editGiftCard(accountId, giftCardId.toString(), customerId, imageUrl, videoUrl, removeImage)
                isSuccessful.postValue(if(response) true else false)
            }
            catch (ex: Exception) {
                // The log label is the method name of the first stack frame of a new Throwable, or
                // "Unknown" when the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                // The message is wrapped in an Event, and toString is used when localizedMessage
                // is null.
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            }
            finally {
                // This runs after both success and failure, so loading is always cleared.
                isLoading.postValue(false)
            }
        }
    }

    fun uploadImage(accountId: Long, giftCardId: Long, base64: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val customerId =  CCAuthManager.shared().currentUser.id
                // For example, customer 7 and gift card 42 give "customers/7/giftcards-42".
                val groupName = "customers/${customerId}/giftcards-${giftCardId}"
                val response = CCDataService.shared().uploadGiftCardImage(accountId, customerId, base64, groupName)
                imageUploadedUrl.postValue(response)
            }
            catch (ex: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            }
            finally {
                isLoading.postValue(false)
            }
        }
    }
}
