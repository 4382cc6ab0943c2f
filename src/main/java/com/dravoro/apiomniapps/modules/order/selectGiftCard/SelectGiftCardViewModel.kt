/*
 * Loads the signed-in customer's gift cards in the background and exposes them as LiveData,
 * together with the loading and error state inherited from BaseViewModel. getGiftCards runs on the
 * IO dispatcher, so every update uses postValue rather than setValue.
 */
package com.dravoro.apiomniapps.modules.order.selectGiftCard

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

class SelectGiftCardViewModel(application: Application): BaseViewModel(application) {
    val giftCards = MutableLiveData<List<GiftCard>>()

    fun getGiftCards(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                // Any exception from reading the user or from the request is caught below and
                // reported as an error event.
                val customerId = CCAuthManager.shared().currentUser.id
                val giftCardsResponse = CCDataService.shared().getCustomerGiftCards(accountId,customerId)

                giftCards.postValue(giftCardsResponse.data)
            }
            catch (ex: java.lang.Exception) {
                // Labels the log entry with the method at the top of a newly created Throwable's
                // stack trace, and falls back to Unknown when the trace is empty.
                AppUtils.logClientException((Throwable().stackTrace.firstOrNull()?.methodName?:"Unknown") + " Error.",ex)
                // Falls back to the exception's toString when localizedMessage is null.
                exception.postValue(Event(ex.localizedMessage?:ex.toString()))
            }
            finally {
                // Runs on both success and failure, so the fragment leaves the loading state
                // either way.
                isLoading.postValue(false)
            }
        }
    }
}
