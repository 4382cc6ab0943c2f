/*
 * Loads the current user's club cards for an account and cancels a card's subscription, running
 * both on the IO dispatcher. Results are published through clubCards, and the base class's loading
 * and exception LiveData are updated with postValue because the work runs off the main thread.
 * Each call sets loading to true first and back to false in finally. Any exception is logged and
 * its message is posted as a one-shot Event.
 */
package com.dravoro.apiomniapps.modules.clubCards.owned

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.offers.Offer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ClubCardViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the latest card list. Only getActiveClubCards writes to it.
     */
    val clubCards = MutableLiveData<List<Offer>>()

    fun getActiveClubCards(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val clubCards = CCDataService.shared().getCustomerClubCards(accountId, userId)
                // The qualifier is needed because the local val clubCards shadows this property.
                this@ClubCardViewModel.clubCards.postValue(clubCards)
            } catch (e: java.lang.Exception) {
                // Names the log entry after the top frame of a fresh stack trace, or "Unknown"
                // when that trace is empty.
                val method = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$method Error.", e)
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun cancelSubscription(clubCard: Offer, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                CCDataService.shared().cancelClubCardSubscription(accountId, userId, clubCard.id)
                // The reload launches its own coroutine, so this method does not wait for it. This
                // method's finally can post loading false while that reload is still running.
                getActiveClubCards(accountId)
            } catch (e: java.lang.Exception) {
                val method = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$method Error.", e)
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
}
