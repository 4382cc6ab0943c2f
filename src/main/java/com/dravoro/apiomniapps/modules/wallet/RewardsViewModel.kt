/*
 * Fetches reward offers for the signed-in user and a given account, 20 at a time, and appends each
 * page to one growing list that is posted to eligibleRewards. Each response also refreshes the
 * three paging fields. The caller advances them with incrementPage and checks isLastPage before
 * asking for more. Failures are logged and posted to exception instead of being thrown.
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
import com.dravoro.mobilesdk.models.offers.Offer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RewardsViewModel(application: Application) : BaseViewModel(application) {

    internal var lvCurrentPage: Int = 0
    /**
     * Holds the response total, not a page number; isLastPage compares the current offset against
     * it.
     */
    internal var lvLastPage: Int = 0
    var lvNextPage: Int = 0

    var eligibleRewards: MutableLiveData<List<Offer>> = MutableLiveData()
    /**
     * Grows with each response until reset clears it, and the same list is posted after every
     * append.
     */
    internal var eligibleRewardsList = ArrayList<Offer>()

    /**
     * Call this before loading a fresh first page, or new results are appended to the old ones.
     */
    fun reset() {
        lvCurrentPage = 0
        lvLastPage = 0
        lvNextPage = 0
        eligibleRewardsList.clear()
    }

    fun getRewards(currentPage: Int, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val userId = CCAuthManager.shared().getCurrentUser().id
                // Asks for 20 offers starting at currentPage, for the user of the current session.
                val response = CCDataService.shared().getRewards(currentPage, 20, accountId, userId.toLong())
                response.let {
                    eligibleRewardsList.addAll(it.data)
                    eligibleRewards.postValue(eligibleRewardsList)
                    lvCurrentPage = it.offset
                    lvLastPage = it.total
                    lvNextPage = it.nextOffset
                }

            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs on success and on failure, so the loading flag is always cleared.
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Does the same fetch and append as getRewards, but never changes isLoading.
     */
    fun getRewardsPagination(currentPage: Int, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val userId = CCAuthManager.shared().getCurrentUser().id
                val response = CCDataService.shared().getRewards(currentPage, 20, accountId, userId.toLong())
                response.let {
                    eligibleRewardsList.addAll(it.data)
                    eligibleRewards.postValue(eligibleRewardsList)
                    lvCurrentPage = it.offset
                    lvLastPage = it.total
                    lvNextPage = it.nextOffset
                }

            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
        }
    }

    fun incrementPage() = synchronized(this) {
        lvCurrentPage = lvNextPage
    }

    /**
     * Example: offset 40, total 45, nextOffset 60. After incrementPage the current value is 60,
     * and 60 > 45 makes this true.
     */
    fun isLastPage() = synchronized(this) {
        return@synchronized lvCurrentPage > lvLastPage
    }
}
