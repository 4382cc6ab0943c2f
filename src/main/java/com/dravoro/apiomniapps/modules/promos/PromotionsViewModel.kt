/*
 * Loads promotion offers for one account from CCDataService in pages of 20 and appends every page
 * to the shared promotionsList. A copy of that list is published through one of two LiveData
 * streams: one for the first load and one for later pages. Each result's offset, total and
 * nextOffset are stored in three LiveData ints. Callers fetch, call incrementPage, then call
 * getPromotionsPagination, using isLastPage to know when to stop. Both fetches run on the IO
 * dispatcher while holding this instance's lock, so appends to the list never interleave.
 */
package com.dravoro.apiomniapps.modules.promos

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

/**
 * ViewModel for managing promotions data with pagination support.
 *
 * @param application The application context.
 */
class PromotionsViewModel(application: Application): BaseViewModel(application) {

    private val promotions = MutableLiveData<List<Offer>>()
    private val promotionsPagination = MutableLiveData<List<Offer>>()

    var promotionsList = ArrayList<Offer>()

    var lvCurrentPage = MutableLiveData<Int>()
    var lvLastPage = MutableLiveData<Int>()
    var lvNextPage = MutableLiveData<Int>()

    init {
        // These are posted rather than set, so value reads return the start values of 0 only after
        // the main thread handles the posts.
        lvCurrentPage.postValue(0)
        lvLastPage.postValue(0)
        lvNextPage.postValue(0)
    }

    fun getPromotions(): MutableLiveData<List<Offer>> {
        return promotions
    }

    fun getPromotionsPagination(): MutableLiveData<List<Offer>> {
        return promotionsPagination
    }

    /**
     * Fetches a page of promotions for the given account.
     *
     * @param currentPage The offset of the page to fetch.
     * @param accountId The ID of the account.
     */
    fun getPromotions(currentPage: Int, accountId: Long) {

        viewModelScope.launch(Dispatchers.IO) {

            isLoading().postValue(true)
            synchronized(this@PromotionsViewModel) {

                try {

                    CCAuthManager.shared().currentUser.id

                    // The currentPage argument is passed as an offset, not a page number.
                    val result = CCDataService.shared().getPromotions(accountId, currentPage, 20)

                    // The list is never cleared here, so calling this again appends the same
                    // offers a second time.
                    promotionsList.addAll(result.data)
                    // Posting a copy means observers never see the list change under them when
                    // later pages are appended.
                    promotions.postValue(promotionsList.toList())

                    lvCurrentPage.postValue(result.offset)
                    lvLastPage.postValue(result.total)
                    lvNextPage.postValue(result.nextOffset)

                } catch (e: Exception) {
                    // Takes the method name from the top stack frame at this point, or "Unknown"
                    // if there is no frame.
                    val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                    AppUtils.logClientException("$methodName Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading().postValue(false)
                }

            }

        }

    }

    fun getPromotionsPagination(accountId: Long) {

        viewModelScope.launch(Dispatchers.IO) {

            synchronized(this@PromotionsViewModel) {

                try {

                    // Reads the offset that incrementPage last set.
                    val result = CCDataService.shared().getPromotions(accountId, lvCurrentPage.value!!, 20)
 
                    promotionsList.addAll(result.data)
                    promotionsPagination.postValue(promotionsList.toList())

                    lvCurrentPage.postValue(result.offset)
                    lvLastPage.postValue(result.total)
                    lvNextPage.postValue(result.nextOffset)

                } catch (e: Exception) {
                    val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                    AppUtils.logClientException("$methodName Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                }

            }

        }

    }

    /**
     * Increment to next page.
     */
    fun incrementPage() {
        synchronized(this) {

            // Sets the value directly, so this must run on the main thread. For example, a
            // nextOffset of 20 makes the next pagination call request offset 20.
            lvCurrentPage.value = lvNextPage.value!!

        }
    }

    /**
     * Checks if the current page is the last page.
     *
     * @return True if the current page is the last page, false otherwise.
     */
    fun isLastPage(): Boolean {
        // The check is strictly greater. With a current offset of 40 and a total of 40 it returns
        // false, so it returns true only once the current offset is past the total.
        return (lvCurrentPage.value!! > lvLastPage.value!!)
    }

}
