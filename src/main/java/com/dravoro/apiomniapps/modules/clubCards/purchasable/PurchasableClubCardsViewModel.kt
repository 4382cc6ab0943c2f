package com.dravoro.apiomniapps.modules.clubCards.purchasable

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.offers.Offer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PurchasableClubCardsViewModel(application: Application) : BaseViewModel(application) {

    private val purchasableClubCards = MutableLiveData<List<Offer>>()
    fun getPurchasableClubCards(): MutableLiveData<List<Offer>> = purchasableClubCards

    private val purchasableClubCardsPagination = MutableLiveData<List<Offer>>()
    fun getPurchasableClubCardsPagination(): MutableLiveData<List<Offer>> =
        purchasableClubCardsPagination

    // Pagination
    var lvCurrentPage = 0 // The current page offset
    var lvLastPage = 0 // Total number of items
    var lvNextPage = 0

    //list
    var purchasableClubCardsList: ArrayList<Offer> = arrayListOf()

    /**
     * The cleared list is the same object already posted to both LiveData, so their current values
     * empty as well without a new post.
     */
    fun reset() {
        lvCurrentPage = 0
        lvLastPage = 0
        lvNextPage = 0
        purchasableClubCardsList.clear()
    }

    /**
     * Function to get all the purchasable club cards
     * @param accountId account id of the club card to purchase
     */
    fun getPurchasableClubCards(accountId: Long) {
        // Results are appended to purchasableClubCardsList, so call reset() before a fresh load.
        // Otherwise the first-page offers are added again after the ones already held.
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                //service api call
                val response = CCDataService.shared().getPurchasableClubCards(
                    accountId, 0, 20
                )

                //pagination settings start
                purchasableClubCardsList.addAll(
                    response.data.filter { it.renewable == 1 })
                // The same list instance is posted every time, so observers get every offer loaded
                // so far. Only offers with renewable == 1 are kept, so a page of 20 may add fewer
                // rows, or none.
                purchasableClubCards.postValue(purchasableClubCardsList)
                lvCurrentPage = response.offset
                lvLastPage = response.total
                lvNextPage = response.nextOffset
                //pagination settings end

            } catch (e: Exception) {
                AppUtils.logClientException(
                    "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                    e
                )
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Clears loading after both success and failure.
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Function to get paginated data
     */
    fun getPurchasableClubCardsPagination(accountId: Long) {
        // Unlike the first load, this does not set isLoading, so later pages show no loading
        // state.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                //services api call
                val response = CCDataService.shared().getPurchasableClubCards(
                    accountId, lvCurrentPage, 20
                )

                //pagination settings start
                purchasableClubCardsList.addAll(response.data.filter { it.renewable == 1 })
                // This is posted separately from the first load so observers can tell a page
                // append from it. The value is still the whole accumulated list.
                purchasableClubCardsPagination.postValue(purchasableClubCardsList)
                lvCurrentPage = response.offset
                lvLastPage = response.total
                lvNextPage = response.nextOffset
                //pagination settings end

            } catch (e: Exception) {
                AppUtils.logClientException(
                    "${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.",
                    e
                )
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
        }
    }

    /**
     * Function to increment the page number for pagination
     * used to fetch next page of data
     */
    fun incrementPage() {
        synchronized(this) {
            // Moves to the server-supplied next offset, which the next pagination call sends.
            lvCurrentPage = lvNextPage
        }
    }

    /**
     * Function to check if we are on last page of pagination
     */
    fun isLastPage(): Boolean {
        synchronized(this) {
            // This is true only once the next offset passes the total. For example, with total 45
            // and pages at 0, 20 and 40, the next offset 60 is greater than 45. An offset equal to
            // the total still allows one more request.
            return lvCurrentPage > lvLastPage
        }
    }

}
