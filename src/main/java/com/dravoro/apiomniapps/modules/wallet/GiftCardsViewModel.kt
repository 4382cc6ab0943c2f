/*
 * Loads a customer's gift cards for an account off the main thread and publishes the outcome
 * through LiveData for the fragment. The loading flag is posted true before the call and false in
 * finally, so it clears after success and failure alike. A failure is logged and posted as an
 * Event message, and the card list keeps its previous value.
 */
package com.dravoro.apiomniapps.modules.wallet

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GiftCardsViewModel(application: Application) : BaseViewModel(application) {

    private val giftCards = MutableLiveData<List<GiftCard>>()

    /**
     * Returns the mutable LiveData itself; the overload below posts into it.
     */
    fun getGiftCards() = giftCards

    fun getGiftCards(accountId: Long) {
        // This runs on Dispatchers.IO, so each update uses postValue, which delivers the value on
        // the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                // Any exception from reading the user or from the data call is caught below.
                val customerId = CCAuthManager.shared().currentUser.id
                val response = CCDataService.shared().getCustomerGiftCards(accountId, customerId)
                getGiftCards().postValue(response.data)
            } catch (ex : Exception) {
                // The log label is the method name from the first frame of a new Throwable's stack
                // trace, or "Unknown" if that trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", ex)
                getException().postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

}
