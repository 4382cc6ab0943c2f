/*
 * Runs the two network steps of gifting a card on the IO dispatcher: checking whether a username
 * exists, and transferring the card. Each call sets the shared loading flag before its request and
 * clears it in finally. Results go to LiveData the fragment observes: isUsernameVerified as a
 * one-shot Boolean event, isSuccessful with the transfer result, and the exception LiveData for
 * failures.
 */
package com.dravoro.apiomniapps.modules.giftCards.giftIt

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

class GiftItViewModel(application: Application) : BaseViewModel(application) {

    val isUsernameVerified = MutableLiveData<Event<Boolean>>()

    /**
     * If verifyUsername returns normally, the account exists and true is posted. A
     * DravoRoException with code 400 is read as no such account and posts false. Any other code is
     * logged and posted as an exception event. Exceptions of other types are not caught here.
     */
    fun verify(username: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                CCDataService.shared().verifyUsername(username)
                isUsernameVerified.postValue(Event(true))
            } catch (ex: DravoRoException) {
                if(ex.code == 400)
                isUsernameVerified.postValue(Event(false))
                else {
                    val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                    AppUtils.logClientException("$methodName Error.", ex)
                    getException().postValue(Event(ex.localizedMessage ?: ex.toString()))
                }
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    val isSuccessful = MutableLiveData<Boolean>()

    fun transferGiftCard(accountId: Long, giftCardId: Long, email: String, firstName: String?, lastName: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                // Names are passed only as a pair: if either is empty, both become null. For
                // example, first name "Ana" with an empty last name sends neither.
                val fName = if(firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) null else firstName;
                val lName =  if(firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) null else lastName;


                // Requires a signed-in user; with none, the non-null assertion throws, and the
                // catch below reports it through the exception LiveData.
                val senderId = CCAuthManager.shared().currentUser!!.id
                val result = CCDataService.shared().transferGiftCard(accountId, giftCardId.toString(), senderId, email, fName, lName, "")

                isLoading().postValue(false)
                isSuccessful.postValue(result)
            } catch (ex: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", ex)
                getException().postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
}
