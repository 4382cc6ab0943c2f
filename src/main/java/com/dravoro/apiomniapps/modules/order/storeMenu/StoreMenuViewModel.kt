/*
 * Backs a store menu screen by loading a catalog, category items, item modifiers and search
 * results off the main thread, then posting them to LiveData for the UI to observe. Each loader
 * launches on Dispatchers.IO in viewModelScope, sets the inherited isLoading flag, and reports
 * failures as an Event on the inherited exception LiveData. Creating an instance resets the shared
 * order in CCOrderManager, so any order in progress is discarded. setStore and cancelOrder forward
 * directly to that shared manager.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import android.app.Application
import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.interfaces.ICatalogInitCallback
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CatalogManager
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.catalog.Catalog
import com.dravoro.mobilesdk.models.catalog.Category
import com.dravoro.mobilesdk.models.catalog.Item
import com.dravoro.mobilesdk.models.order.OrderItem
import com.dravoro.mobilesdk.models.order.Section

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StoreMenuViewModel(application: Application) : BaseViewModel(application) {
    var section: Section? = null

    val catalog = MutableLiveData<Catalog>()
    /**
     * A one-shot Event that pairs a category with its filtered items, so observers know which
     * category the list belongs to.
     */
    val refreshCategoryItems = MutableLiveData<Event<Pair<Category, List<Item>>>>()
    val selectedItem = MutableLiveData<Event<OrderItem>>()
    var searchItems = MutableLiveData<List<Item>>()
    init {
        // Runs once per instance, so a fresh view model always starts with an empty order.
        CCOrderManager.shared.resetOrder()
    }

    fun fetchCatalog(accountId: Long, context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // The result arrives through the callback, so isLoading is cleared in each
                // callback rather than in a finally block. The catch only covers exceptions thrown
                // before the callback fires.
                CatalogManager.shared().initialize(
                    accountId, context,
                    object: ICatalogInitCallback {
                        override fun onCatalogInitializationSuccess(catalogResponse: Catalog) {
                            catalog.postValue(catalogResponse)
                            isLoading.postValue(false)
                        }
                        override fun onCatalogInitializationFailure(errorMessage: String?) {
                            exception.postValue(Event(errorMessage ?: "The catalog could not be loaded."))
                            isLoading.postValue(false)
                        }
                    }
                )
            } catch (e: Exception) {
                // Labels the log entry with the method name at the top of a newly created stack
                // trace, or "Unknown" if the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading.postValue(false)
            }
        }
    }

    fun setStore(store: Account) {
        CCOrderManager.shared.setStore(store)
    }

    fun cancelOrder() {
        CCOrderManager.shared.cancelOrder()
    }

    fun fetchItemsForCategory(category: Category) {
        // The store id is read on the calling thread before the coroutine starts.
        val storeId = CCAppManager.shared().getSelectedStore().id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val allItems = CatalogManager.shared().fetchItems(storeId, category)
                // Drop items excluded on their first channel
                val filteredItems = allItems.filter {
                    // An item is dropped only when its first channel has isExcluded equal to 1. An
                    // item with an empty channelModList gives null, and null != 1, so that item is
                    // kept.
                    it.channelModList.firstOrNull()?.isExcluded != 1
                }
                // Stores the filtered list on the category object that the caller passed in.
                category.items = filteredItems
                refreshCategoryItems.postValue(Event(Pair(category, filteredItems)))
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun fetchModifiersForItem(orderItem: OrderItem) {
        val storeId = CCAppManager.shared().getSelectedStore().id
        val item = orderItem.item
        // The fetch is skipped when the item has no modifier groups or its groups are already
        // loaded. For example, a count of 3 with an empty list triggers a fetch, while a count of
        // 0 emits the item at once.
        if (item.modifierGroupsCount == 0 || item.modifierGroups.isNotEmpty()) {
            selectedItem.postValue(Event(orderItem))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val modifierGroups = CatalogManager.shared().fetchModifiers(storeId, item)
                // Caching the groups on the item makes a later call for the same item take the
                // early return.
                orderItem.item.modifierGroups = modifierGroups
                selectedItem.postValue(Event(orderItem))
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun searchItem(text: String) {
        // A blank or whitespace-only query returns without posting anything, so the previous
        // results stay visible.
        if (text.trim().isEmpty()) return
        val storeId = CCAppManager.shared().getSelectedStore().getId()
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val items = CatalogManager.shared().searchItems(storeId, text.trim())
                // Only results that belong to at least one category are published.
                val filteredItems = items.filter { it.categories.isNotEmpty() }
                searchItems.postValue(filteredItems)
            } catch (e: Exception) {
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }


}
