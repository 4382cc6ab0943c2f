/*
 * Loads a signed-in customer's wallet for one account through the shared data service and exposes
 * each part as LiveData: promotions, rewards, club cards, issued offers and gift cards. Every
 * loader runs on Dispatchers.IO inside viewModelScope. It raises isLoading, then posts either the
 * result or an Event with the error message to exception, and lowers isLoading in finally.
 * Promotions and rewards are paged by offset. Each fetch records the response's offset, total and
 * nextOffset, incrementPage* moves the current offset to nextOffset, and isLastPage* compares it
 * with the total.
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
import com.dravoro.mobilesdk.models.offers.Offer
import com.dravoro.mobilesdk.models.pagination.CustomerWalletResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WalletViewModel(application: Application) : BaseViewModel(application) {

    val giftCards: MutableLiveData<List<GiftCard>> = MutableLiveData()
    val issuedOffers: MutableLiveData<List<Offer>> = MutableLiveData()
    val clubCards: MutableLiveData<List<Offer>> = MutableLiveData()

    /**
     * Paging counters for promotions, copied from the last response's offset, total and
     * nextOffset. All start at 0, so isLastPagePromotions reports false before any fetch, since 0
     * > 0 is false.
     */
    private var lvCurrentPagePromotions = 0
    private var lvNextPagePromotions = 0
    private var lvLastPagePromotions = 0
    val promotions: MutableLiveData<List<Offer>> = MutableLiveData()

    /**
     * The same paging counters for rewards, filled by getRewards and read by incrementPageRewards
     * and isLastPageRewards.
     */
    private var lvCurrentPageRewards = 0
    private var lvNextPageRewards = 0
    private var lvLastPageRewards = 0
    var eligibleRewards: MutableLiveData<List<Offer>> = MutableLiveData()

    /**
     * Zeroes only the paging counters. Lists already posted to promotions and eligibleRewards keep
     * their values until a later fetch replaces them.
     */
    fun reset() {

        lvCurrentPagePromotions = 0
        lvNextPagePromotions = 0
        lvLastPagePromotions = 0

        lvCurrentPageRewards = 0
        lvNextPageRewards = 0
        lvLastPageRewards = 0
    }

    /**
     * currentPage is sent to the service as the offset with a fixed page size of 20. The posted
     * list replaces the previous promotions instead of being appended to them.
     */
    fun getPromotions(currentPage: Int, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed because this runs off the main thread. Observers get the value
            // on the main thread, and of several quick posts only the latest may be seen.
            isLoading.postValue(true)
            synchronized(this) {
                try {
                    // Fails early when no user is signed in
                    CCAuthManager.shared().currentUser.id
                    val promotionsResponse = CCDataService.shared().getPromotions(
                        accountId, currentPage, 20
                    )

                    promotions.postValue(promotionsResponse.data)
                    // Stored after posting. For a response with offset 0, nextOffset 20 and total
                    // 45, the current, last and next counters become 0, 45 and 20.
                    lvCurrentPagePromotions = promotionsResponse.offset
                    lvLastPagePromotions = promotionsResponse.total
                    lvNextPagePromotions = promotionsResponse.nextOffset
                } catch (e: Exception) {
                    // The log label is the method name of the top frame of a freshly created
                    // Throwable, or Unknown when the trace is empty.
                    val stackTrace = Throwable().stackTrace
                    val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                    AppUtils.logClientException("$methodName Error.", e)
                    // The message given to the UI falls back to the exception's toString when it
                    // has no localized message.
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading.postValue(false)
                }
            }
        }
    }

    fun getRewards(currentPage: Int, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // Unlike getPromotions, the signed-in user's id is also sent to the service.
                val userId = CCAuthManager.shared().currentUser.id
                // The argument order differs from getPromotions: the offset and page size 20 come
                // first, then the account and the user.
                val rewardsResponse = CCDataService.shared().getRewards(
                    currentPage, 20, accountId, userId
                )

                eligibleRewards.postValue(rewardsResponse.data)
                lvCurrentPageRewards = rewardsResponse.offset
                lvLastPageRewards = rewardsResponse.total
                lvNextPageRewards = rewardsResponse.nextOffset
            } catch (e: Exception) {
                val stackTrace = Throwable().stackTrace
                val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getActiveClubCards(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val clubCardsResponse = CCDataService.shared().getCustomerClubCards(
                    accountId,
                    userId
                )
                // The service result is posted as one whole list, with no paging counters.
                clubCards.postValue(clubCardsResponse)
            } catch (e: Exception) {
                val stackTrace = Throwable().stackTrace
                val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun cancelSubscription(clubCard: Offer, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                CCDataService.shared().cancelClubCardSubscription(
                    accountId,
                    userId,
                    clubCard.id
                )
                // Reloads club cards so clubCards reflects the cancellation as the service returns
                // it. This launches its own coroutine and is not awaited, so the finally below can
                // run before that reload ends.
                getActiveClubCards(accountId)
            } catch (e: Exception) {
                val stackTrace = Throwable().stackTrace
                val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }


    fun getOffers(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val wallet: CustomerWalletResponse = CCDataService.shared().getWallet(
                    accountId,
                    userId,
                    null
                )
                // Offers whose offerType is exactly Clubcard, compared case-sensitively, are left
                // out; club cards are loaded into clubCards by getActiveClubCards.
                issuedOffers.postValue(
                    wallet.issuedOffers.filter { it.offerType != "Clubcard" }.toMutableList()
                )
            } catch (e: Exception) {
                val stackTrace = Throwable().stackTrace
                val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getGiftCards(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id
                val giftCardsList =
                    CCDataService.shared().getCustomerGiftCards(
                        accountId,
                        userId
                    )
                giftCards.postValue(
                    giftCardsList.data
                )
            } catch (e: Exception) {
                val stackTrace = Throwable().stackTrace
                val methodName = stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    //region *** Pagination ***
    fun incrementPagePromotions() {
        // Copies the nextOffset from the last promotions response into the current offset. Before
        // any fetch, or after reset, this copies 0.
        synchronized(this) {
            lvCurrentPagePromotions = lvNextPagePromotions
        }
    }

    fun isLastPagePromotions(): Boolean {
        return synchronized(this) {
            // True only once the current offset is greater than the total. In the example, offsets
            // 0, 20 and 40 stay within a total of 45, and the check turns true only after a
            // nextOffset such as 60 is copied in. An offset equal to the total still counts as not
            // last.
            lvCurrentPagePromotions > lvLastPagePromotions
        }
    }

    fun incrementPageRewards() {
        synchronized(this) {
            lvCurrentPageRewards = lvNextPageRewards
        }
    }

    fun isLastPageRewards(): Boolean {
        return synchronized(this) {
            // Same rule as for promotions, applied to the rewards counters.
            lvCurrentPageRewards > lvLastPageRewards
        }
    }
    //endregion
}
