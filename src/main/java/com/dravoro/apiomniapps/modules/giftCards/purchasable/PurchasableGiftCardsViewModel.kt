/*
 * Loads the gift card offers an account can buy, and imports a gift card by number, calling the
 * shared data service in coroutines on the IO dispatcher. Both methods follow the same order: set
 * the inherited isLoading flag, call the service, post either the result or an Event with the
 * error text to the inherited exception LiveData, then clear isLoading in finally. The filtered
 * offer list is published through giftCards.
 */
package com.dravoro.apiomniapps.modules.giftCards.purchasable

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.pagination.OffersResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchasableGiftCardsViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Assigned only inside fetchPurchasableGiftCards, so reading it before a fetch succeeds throws
     * an uninitialized-property error.
     */
    private lateinit var mResponse: OffersResponse
    val giftCards = MutableLiveData<List<Offer>>()
    val isImportCardSuccessful = MutableLiveData<Event<Boolean>>()


    fun fetchPurchasableGiftCards(accountId: Long) {
        // Results go out with postValue because this block runs on an IO thread, not the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                mResponse = CCDataService.shared()
                    .getPurchasableGiftCards(accountId, 0, 100)
                // Only digital gift cards that the customer can purchase are shown
                mResponse.data =
                    mResponse.data.filter { it.extras?.giftcardType?.lowercase() == "digital" && it.isCustomerPurchasable == 1 }
                // mResponse.data was replaced by the filtered list, so this posts only matching
                // offers. An offer with null extras or null giftcardType compares as not equal to
                // "digital" and is dropped.
                giftCards.postValue(mResponse.data)
            } catch (e: java.lang.Exception) {
                // Uses the first stack frame of a Throwable created here, which is the code
                // creating it. It falls back to "Unknown" when the trace is empty.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                // Falls back to toString() when there is no localized message, so the event always
                // carries text.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs on both success and failure, so the loading flag never stays set after an
                // error.
                isLoading.postValue(false)
            }
        }
    }

    fun onImportGiftCard(accountId: Long, number: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCDataService.shared().importGiftCard(accountId, number)
                // Posted only when importGiftCard returns without throwing. On failure, only the
                // exception LiveData is updated.
                isImportCardSuccessful.postValue(Event(true))
            } catch (e: java.lang.Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}
