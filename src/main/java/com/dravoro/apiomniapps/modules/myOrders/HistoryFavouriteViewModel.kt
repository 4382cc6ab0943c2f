/*
 * Loads a user's favourite sale history for one store in pages of 20, lists the user's stores,
 * removes an order from favourites and rebuilds a past order for reordering. Each call runs on an
 * IO coroutine and posts its result to LiveData, while errors are logged and posted as an event on
 * the inherited exception stream. The first-page load and the next-page load both append to
 * saleHistoryList and update the paging fields under a lock on this instance. Call reset before a
 * fresh first load, then alternate incrementPage and fetchOrdersHistoryPagination while isLastPage
 * is false.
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

class HistoryFavouriteViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Offset sent by the next pagination request; each response overwrites it with its own offset,
     * and incrementPage replaces it with the stored next offset.
     */
    internal var lvCurrentPage = 0
    /**
     * Holds the response total, not a page number; isLastPage compares the current offset against
     * it.
     */
    private var lvLastPage = 0
    private var lvNextPage = 0

    val isMakeUnFavSuccessful = MutableLiveData<Event<Boolean>>()
    val stores = MutableLiveData<Event<List<Account>>>()
    val saleHistory = MutableLiveData<List<SaleHistory>>()
    val saleHistoryPagination = MutableLiveData<List<SaleHistory>>()

    /**
     * Both fetch methods post this same list instance, so it holds every item loaded since the
     * last reset.
     */
    internal val saleHistoryList = arrayListOf<SaleHistory>()

    /**
     * Without this, a new first-page load would append to the items already held and keep the old
     * offsets.
     */
    fun reset() {
        lvCurrentPage = 0
        lvLastPage = 0
        lvNextPage = 0
        saleHistoryList.clear()
    }

    fun fetchStores() {
        // The user id is read on the calling thread before the coroutine starts.
        val userId = CCAuthManager.shared().currentUser.id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCDataService.shared().getCustomerStores(userId).apply {
                    stores.postValue(Event(data))
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun fetchOrdersHistory(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            // Shares its lock with the pagination load, incrementPage and isLastPage, so the
            // appends and the offset updates from one response are not interleaved with another's.
            synchronized(this@HistoryFavouriteViewModel) {
                try {
                    val userId = CCAuthManager.shared().currentUser.id
                    // Always asks for offset 0 with a limit of 20.
                    val response = CCDataService.shared().getFavoriteSaleHistory(accountId, userId, 0, 20)
                    saleHistoryList.addAll(response.data)
                    saleHistory.postValue(saleHistoryList)
                    lvCurrentPage = response.offset
                    lvLastPage = response.total
                    lvNextPage = response.nextOffset
                    isLoading.postValue(false)
                } catch (e: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                } finally {
                    isLoading.postValue(false)
                }
            }
        }
    }

    fun fetchOrdersHistoryPagination(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            synchronized(this@HistoryFavouriteViewModel) {
                try {
                    val userId = CCAuthManager.shared().currentUser.id
                    // Uses lvCurrentPage as the offset; if incrementPage was not called first, the
                    // same offset is requested again and its items are appended a second time.
                    val response = CCDataService.shared().getFavoriteSaleHistory(accountId, userId, lvCurrentPage, 20)
                    saleHistoryList.addAll(response.data)
                    // Posts the whole accumulated list to a separate LiveData. Unlike the
                    // first-page load, this method never sets isLoading.
                    saleHistoryPagination.postValue(saleHistoryList)
                    lvCurrentPage = response.offset
                    lvLastPage = response.total
                    lvNextPage = response.nextOffset
                } catch (e: Exception) {
                    AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                    exception.postValue(Event(e.localizedMessage ?: e.toString()))
                }
            }
        }
    }

    fun makeOrderUnFavorite(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val status = CCDataService.shared().makeOrderUnfavorite(id)
                if (status) {
                    // On success the list is cleared and the first page is reloaded; with no
                    // selected store the list stays empty and nothing new is posted.
                    reset()
                    CCAppManager.shared().selectedStore?.apply { fetchOrdersHistory(this.id) }
                }
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun incrementPage() {
        synchronized(this) {
            lvCurrentPage = lvNextPage
        }
    }

    fun isLastPage(): Boolean {
        synchronized(this) {
            // Passes only when the offset is strictly greater than the total. For example, with a
            // total of 45 and an offset of 40 it returns false; after incrementPage moves the
            // offset to a next offset of 60, it returns true.
            return (lvCurrentPage > lvLastPage)
        }
    }

    fun onReorder(order: OnlineOrder) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val externalId = order.externalId
                val saleAccountId = order.accountId
                val accountId = CCAppManager.shared().accountId
                val lineItems = CCDataService.shared().getReOrderLineItems(accountId, saleAccountId, externalId)
                order.extras.setLineItems(lineItems)

                // Blank SKUs are dropped, and the catalog is fetched only when at least one
                // remains.
                val skus = lineItems.map { it.sku }.filter { it.isNotEmpty() }
                if (skus.isNotEmpty()) {
                    CatalogManager.shared().fetchItems(saleAccountId, null, skus)
                }

                // The reorder is applied only when a catalog is loaded, but finish is posted
                // either way.
                if(CatalogManager.shared().getCatalog() != null) {
                    CCOrderManager.shared.onReOrder(order, CatalogManager.shared().getCatalog())
                }

                finish.postValue(true)
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}
