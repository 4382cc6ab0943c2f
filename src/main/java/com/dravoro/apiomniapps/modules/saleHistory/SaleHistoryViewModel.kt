/*
 * Loads an account's sale history in pages of 20 on the IO dispatcher and collects every page in
 * saleHistoryList. After the first load it posts that list to one LiveData, and after each later
 * page to the other. The expected order is getSaleHistory, then incrementPage and
 * getSaleHistoryPagination for each page until isLastPage is true. reset clears the cursor and the
 * list for a fresh start.
 */
package com.dravoro.apiomniapps.modules.saleHistory

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.history.SaleHistory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaleHistoryViewModel(application: Application) : BaseViewModel(application) {
    private val saleHistory = MutableLiveData<List<SaleHistory>>()
    private val saleHistoryPagination = MutableLiveData<List<SaleHistory>>()

    private var lvCurrentPage = 0
    private var lvLastPage = 0
    private var lvNextPage = 0
    /**
     * Both fetches share this list, so each LiveData receives the whole accumulated history, not
     * just the newest page.
     */
    private var saleHistoryList = ArrayList<SaleHistory>()

    fun getSaleHistory():MutableLiveData<List<SaleHistory>>{
        return saleHistory
    }

    fun getSaleHistoryPagination():MutableLiveData<List<SaleHistory>>{
        return saleHistoryPagination
    }

    /**
     * Call this before repeating getSaleHistory, which appends to the list instead of replacing
     * it.
     */
    fun reset(){
        lvCurrentPage = 0
        lvLastPage = 0
        lvNextPage = 0
        saleHistoryList.clear()
    }

    @SuppressLint("NullSafeMutableLiveData")
    fun getSaleHistory(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val result = CCDataService.shared().getHistory(accountId, CCAuthManager.shared().getCurrentUser().id, 0, 20)
                saleHistoryList.addAll(result.data)

                saleHistory.postValue(saleHistoryList)

                lvCurrentPage = result.offset
                lvLastPage = result.total
                lvNextPage = result.nextOffset
            } catch (e: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                // Falls back to toString when the exception has no localized message.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false) // Set loading to false after the operation is complete
            }
        }
    }

    @SuppressLint("NullSafeMutableLiveData")
    fun getSaleHistoryPagination(accountId: Long) {
        // Unlike the first load, this never changes isLoading.
        viewModelScope.launch(Dispatchers.IO) {

            try {
                // lvCurrentPage still holds the last response's offset until incrementPage moves
                // it to nextOffset, so without that call the previous offset is requested again.
                val result = CCDataService.shared().getHistory(accountId, CCAuthManager.shared().getCurrentUser().id, lvCurrentPage, 20)

                saleHistoryList.addAll(result.data)
                saleHistoryPagination.postValue(saleHistoryList)

                lvCurrentPage = result.offset
                lvLastPage = result.total
                lvNextPage = result.nextOffset
            } catch (e: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"
                AppUtils.logClientException("$methodName Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            }
        }
    }


    fun incrementPage(){
        synchronized(this) {
            lvCurrentPage = lvNextPage
        }
    }

    /**
     * Example: if the last response had total 45 and nextOffset 60, incrementPage sets
     * lvCurrentPage to 60, and this returns true because 60 > 45.
     */
    fun isLastPage(): Boolean {
        synchronized(this) {
            return lvCurrentPage > lvLastPage
        }
    }
}
