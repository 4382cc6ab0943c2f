/*
 * Holds the state behind a screen of the customer's past orders: the customer's stores, a paged
 * sale history, favourite toggling and reordering. Every operation runs in a coroutine on the IO
 * dispatcher and reports through LiveData, using the base loading flag, exception events and
 * finish signal. The first history page is loaded with fetchOrdersHistory, and later pages with
 * fetchOrdersHistoryPagination after incrementPage. Both append to one shared list and update the
 * offsets that isLastPage compares. A successful favourite change calls reset and then reloads the
 * history of the selected store.
 */
package com.dravoro.apiomniapps.modules.myOrders

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CatalogManager
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.history.SaleHistory
import com.dravoro.mobilesdk.models.order.OnlineOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Paging fields and saleHistoryList are read and written under the instance's monitor by both
 * fetch methods, incrementPage and isLastPage.
 */
class HistoryUnFavouriteViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Offset of the page last applied, taken from the response offset or copied from lvNextPage by
     * incrementPage.
     */
    private var lvCurrentPage = 0
    val isMakeFavSuccessful = MutableLiveData<Event<Boolean>>()
    val stores = MutableLiveData<Event<List<Account>>>()
    val isMakeUnFavSuccessful = MutableLiveData<Event<Boolean>>()

    /**
     * The customer id is read on the calling thread before the coroutine starts, so a failure
     * there is thrown to the caller and never reaches the catch block.
     */
    fun fetchStores() {
        val customerId: Long = CCAuthManager.shared().getCurrentUser().id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val customerStores = CCDataService.shared().getCustomerStores(customerId)
                stores.postValue(Event(customerStores.data))
                isLoading().postValue(false)
            } catch (e: java.lang.Exception) {
                // Takes the method name of the first frame of a fresh Throwable for the log
                // prefix, falling back to Unknown when the trace is empty.
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                // log the exception
                AppUtils.logClientException("$methodName Error.", e)
                /* post exception on UI */
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    /**
     * Holds the total count from the last response, and isLastPage uses it as the upper bound.
     */
    private var lvLastPage = 0
    private var lvNextPage = 0
    val saleHistory = MutableLiveData<List<SaleHistory>>()
    /**
     * A single growing list that both fetch methods append to; each post hands observers this same
     * list object.
     */
    var saleHistoryList = arrayListOf<SaleHistory>()
    /**
     * Clears the paging offsets and the accumulated list so the next fetchOrdersHistory call
     * starts from an empty list.
     */
    fun reset() {
        lvCurrentPage = 0
        lvLastPage = 0
        lvNextPage = 0
        saleHistoryList.clear()
    }

    /**
     * Always requests offset 0 with page size 20, appending the results to whatever
     * saleHistoryList already holds, which is why the favourite methods call reset first.
     */
    fun fetchOrdersHistory(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            // Locks on the view model itself, the same monitor used by the pagination fetch,
            // incrementPage and isLastPage, so offsets and the list are updated together.
            synchronized(this@HistoryUnFavouriteViewModel) {
                try {
                    val customerId: Long = CCAuthManager.shared().getCurrentUser().id
                    val response = CCDataService.shared()
                        .getPreviousOrders(accountId, customerId, 0, 20)
                    saleHistoryList.addAll(response.data)
                    saleHistory.postValue(saleHistoryList)
                    // Page state comes straight from the response: its offset, its total and its
                    // next offset.
                    lvCurrentPage = response.offset
                    lvLastPage = response.total
                    lvNextPage = response.nextOffset
                } catch (e: java.lang.Exception) {
                    val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                    // log the exception
                    AppUtils.logClientException("$methodName Error.", e)
                    /* post exception on UI */
                    getException().postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading().postValue(false)
                }
            }
        }
    }

    /**
     * On a true result, resets the history and reloads it for the selected store; on false,
     * nothing changes.
     */
    fun makeOrderUnFavorite(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val isSuccess = CCDataService.shared().makeOrderUnfavorite(id)
                if (isSuccess) {
                    reset()
                    val currentStore = CCAppManager.shared().selectedStore
                    // If no store is selected, the list stays cleared and is not reloaded;
                    // otherwise the reload runs in its own coroutine, which this one does not wait
                    // for.
                    currentStore?.let { fetchOrdersHistory(it.id) }
                }
            } catch (e: java.lang.Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                // log the exception
                AppUtils.logClientException("$methodName Error.", e)
                /* post exception on UI */
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    fun makeOrderFavorite(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {
                val isSuccess = CCDataService.shared().makeOrderFavorite(id)
                if (isSuccess) {
                    reset()
                    val currentStore = CCAppManager.shared().selectedStore
                    currentStore?.let { fetchOrdersHistory(it.id) }
                }
            } catch (e: java.lang.Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                // log the exception
                AppUtils.logClientException("$methodName Error.", e)
                /* post exception on UI */
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }

    val saleHistoryPagination = MutableLiveData<List<SaleHistory>>()

    /**
     * Fetches 20 items starting at lvNextPage and posts the whole accumulated list to
     * saleHistoryPagination; unlike the first-page fetch, it never sets loading to true.
     */
    fun fetchOrdersHistoryPagination(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            synchronized(this@HistoryUnFavouriteViewModel) {
                try {
                    val customerId: Long = CCAuthManager.shared().getCurrentUser().id
                    val response = CCDataService.shared()
                        .getPreviousOrders(accountId, customerId, lvNextPage, 20)
                    saleHistoryList.addAll(response.data)
                    saleHistoryPagination.postValue(saleHistoryList)
                    lvCurrentPage = response.offset
                    lvLastPage = response.total
                    lvNextPage = response.nextOffset
                } catch (e: java.lang.Exception) {
                    val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                    // log the exception
                    AppUtils.logClientException("$methodName Error.", e)
                    /* post exception on UI */
                    getException().postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading().postValue(false)
                }
            }
        }
    }

    /**
     * Moves the current offset to the next offset reported by the last response.
     */
    fun incrementPage() {
        synchronized(this) {
            lvCurrentPage = lvNextPage
        }
    }

    /**
     * Strict comparison: with a total of 45, an offset of 40 is not last (40 > 45 is false), while
     * an offset of 60 set by incrementPage is (60 > 45).
     */
    fun isLastPage(): Boolean {
        synchronized(this) { return lvCurrentPage > lvLastPage }
    }


    /**
     * Loads the reorder line items for the current account and the order's account, attaches them
     * to the order and preloads the catalog items they reference before handing the order on.
     */
    fun onReorder(order: OnlineOrder) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading().postValue(true)
            try {

                val externalId = order.externalId
                val orderAccountId: Long = order.accountId
                val currentAccountId: Long = CCAppManager.shared().accountId
                val lineItems = CCDataService.shared().getReOrderLineItems(currentAccountId, orderAccountId, externalId)
                order.extras.lineItems = lineItems
                // SKUs are gathered with empty ones dropped, and the catalog fetch is skipped when
                // none remain.
                val itemIds = lineItems.map { it.sku }.filter { it.isNotEmpty() }
                if (itemIds.isNotEmpty()) CatalogManager.shared().fetchItems(orderAccountId, null, itemIds)
                if (CatalogManager.shared().catalog != null) {
                    CCOrderManager.shared.onReOrder(order, CatalogManager.shared().catalog)
                }
                // Finish is posted even when the catalog is null and onReOrder was skipped.
                getFinish().postValue(true)

            } catch (e: Exception) {
                val methodName = Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"

                // log the exception
                AppUtils.logClientException("$methodName Error.", e)
                /* post exception on UI */
                getException().postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading().postValue(false)
            }
        }
    }
}
