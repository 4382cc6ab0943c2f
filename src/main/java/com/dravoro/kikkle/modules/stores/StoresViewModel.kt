/*
 * Backs a store-picking screen. It loads either the signed-in customer's stores or a list of child
 * stores on IO coroutines, orders them by distance from the last reported location, and publishes
 * the result through LiveData. Selecting a store, or resolving one from an external id, can fetch
 * its capabilities and create a customer record for the current user in it. The method then
 * signals the UI through Event-wrapped LiveData. The sale-status methods publish a store with its
 * sale status instead. Every coroutine method raises isLoading before its work and clears it in
 * finally. Membership checks read myStores, which only a successful fetchStores fills.
 */
package com.dravoro.kikkle.modules.stores

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.Coordinate
import com.dravoro.apiomniapps.common.utils.LocationUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.SaleStatus
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.customer.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StoresViewModel(application: Application) : BaseViewModel(application) {
    val stores = MutableLiveData<List<Account>>()
    val user = MutableLiveData<Customer>()
    /**
     * Only ever posted with true, and only after capabilities load and the user is a member of the
     * store or was just added as a customer.
     */
    val isStoreSelected = MutableLiveData<Event<Boolean>>()
    val showScannedOrder = MutableLiveData<Event<Pair<Account, SaleStatus>>>()
    val goToNavigation = MutableLiveData<Event<Boolean>>()

    /**
     * sortByLocation treats a coordinate with zero latitude or zero longitude as unknown and
     * leaves the list order unchanged.
     */
    private var currentLocation: Coordinate = Coordinate()
    /**
     * Becomes true only after fetchStores succeeds and is never reset, so later location updates
     * re-sort whatever list stores holds at that moment, including one from fetchAllStores.
     */
    private var hasLoadedMyStores = false
    /**
     * Stays empty until fetchStores succeeds, so a selectStore call before then treats every store
     * as one the user does not belong to.
     */
    private var myStores: List<Account> = listOf()
    private var allStores: List<Account> = listOf()

    init {
        // The user may be absent here; fetchStores then returns at once.
        user.postValue(CCAuthManager.shared().currentUser)
        fetchStores()
    }

    fun fetchStores() {
        // With no signed-in user, nothing is loaded and isLoading is never raised.
        CCAuthManager.shared().currentUser ?: return
        // The id is read before launching, so the request uses the user current at call time.
        val customerId = CCAuthManager.shared().currentUser.id
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val response = CCDataService.shared().getCustomerStores(customerId)
                // sortByLocation also writes distance into each Account it receives.
                myStores = response.data.sortByLocation()
                stores.postValue(myStores)
                // Set only after the post, so a location update that arrives while this request is
                // in flight does not re-sort the list.
                hasLoadedMyStores = true
            } catch (ex: Exception) {
                // The label is the method name of the top frame of a new Throwable's stack trace,
                // or "Unknown" when that trace is empty.
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                // Falls back to toString when the exception has no localized message.
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun fetchAllStores() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val response = CCDataService.shared().getAccountChildStores(0, 100)
                allStores = response.data.sortByLocation()
                // myStores is left untouched, so membership checks in selectStore still use the
                // customer's own stores.
                stores.postValue(allStores)
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Example: with a known location and stores 1200 m and 300 m away, the result is the 300 m
     * store then the 1200 m store, each with its distance field set. The same Account objects are
     * returned, not copies.
     */
    private fun List<Account>.sortByLocation(): List<Account> {
        // A real position on the equator or prime meridian also fails this test and skips sorting.
        return if (currentLocation.latitude != 0.0 && currentLocation.longitude != 0.0) {
            this.map { store ->
                store.distance = LocationUtils.getDistanceInMeters(
                    currentLocation,
                    Coordinate(
                        store.latitude,
                        store.longitude
                    )
                )
                store
            }.sortedBy { it.distance }
        } else this
    }

    fun updateCurrentLocation(currentLocation: Coordinate) {
        this.currentLocation = currentLocation
        // The stores have already been loaded, sort them to update the stores and their distance.
        if (hasLoadedMyStores) {
            // Re-sorts the list currently held, which may come from either fetch; a null value is
            // replaced by an empty list. Because postValue is asynchronous, value may not yet
            // reflect a post made just before.
            stores.postValue(stores.value?.sortByLocation() ?: listOf())
        }
    }

    fun selectStore(store: Account) {
        // The store is recorded as selected before any network call, even for listing-only stores
        // and even if the later steps fail.
        CCAppManager.shared().setSelectedStore(store)
        // Listing-only stores get no capabilities and no customer record, and isStoreSelected is
        // not posted for them.
        if (store.isListingOnly) return
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // get capabilities
                store.capabilities = CCDataService.shared().getAccountCapabilities(store.id)
                // checks if the customer is a member of the account
                if (!isUserBelongToStore(store)) {
                    val user = CCAuthManager.shared().currentUser
                    val success = CCDataService.shared().createCustomer(
                        store.id,
                        user.firstName,
                        user.lastName,
                        user.emailAddress,
                        user.phoneNumber,
                        CCAppManager.shared().deviceName()
                    )
                    // A false result posts nothing and shows no error; only isLoading is cleared.
                    if (success) isStoreSelected.postValue(Event(true))
                } else {
                    isStoreSelected.postValue(Event(true))
                }
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Matches by id alone, so a different Account instance with the same id counts as a member.
     */
    private fun isUserBelongToStore(store: Account): Boolean = myStores.any { it.id == store.id }

    fun getSalesStatus(store: Account, orderExternalId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val saleStatus = CCDataService.shared().getSalesStatus(
                    store.id,
                    orderExternalId
                )
                // The store passed in is published as given, without capabilities being loaded.
                showScannedOrder.postValue(Event(Pair(store, saleStatus)))
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getAccountByExternalId(storeExternalId: String, orderExternalId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                // A failure in either lookup ends the flow and is reported through exception.
                val account = CCDataService.shared().getAccountByExternalId(storeExternalId)
                val saleStatus = CCDataService.shared().getSalesStatus(
                    account.id,
                    orderExternalId
                )
                showScannedOrder.postValue(Event(Pair(account, saleStatus)))
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Unlike the other flows, failures here are only logged and never posted to exception, so the
     * UI sees just isLoading turning false.
     */
    fun getAccountByExternalIdAndCreateCustomer(storeExternalId: String, orderExternalId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val account = CCDataService.shared().getAccountByExternalId(storeExternalId)
                val user = CCAuthManager.shared().currentUser
                // A customer record is created without first checking myStores.
                val success = CCDataService.shared().createCustomer(
                    account.id,
                    user.firstName,
                    user.lastName,
                    user.emailAddress,
                    user.phoneNumber,
                    CCAppManager.shared().deviceName()
                )
                // When creation returns false, the sale status is not fetched and nothing is
                // published.
                if (success) {
                    val saleStatus = CCDataService.shared().getSalesStatus(
                        account.id,
                        orderExternalId
                    )
                    showScannedOrder.postValue(Event(Pair(account, saleStatus)))
                }
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun getAccountByExternalIdAndCreateCustomerShowNotifications(storeExternalId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val account = CCDataService.shared().getAccountByExternalId(storeExternalId)
                val user = CCAuthManager.shared().currentUser
                val success = CCDataService.shared().createCustomer(
                    account.id,
                    user.firstName,
                    user.lastName,
                    user.emailAddress,
                    user.phoneNumber,
                    CCAppManager.shared().deviceName()
                )
                if (success) {
                    // Capabilities are attached before setSelectedStore so the stored account
                    // already carries them when goToNavigation is observed.
                    account.capabilities = CCDataService.shared().getAccountCapabilities(account.id)
                    CCAppManager.shared().setSelectedStore(account)
                    goToNavigation.postValue(Event(true))
                }
            } catch (ex: Exception) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    /**
     * Loads an account by id, attaches its capabilities, selects it and then posts goToNavigation.
     */
    fun getAccountById(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val account = CCDataService.shared().getAccountById(accountId)
                account.capabilities = CCDataService.shared().getAccountCapabilities(account.id)

                CCAppManager.shared().setSelectedStore(account)
                goToNavigation.postValue(Event(true))
            } catch (ex: DravoRoException) {
                AppUtils.logClientException(
                    "${
                        Throwable().stackTrace.firstOrNull()?.methodName
                            ?: "Unknown"
                    } Error.", ex
                )
                exception.postValue(Event(ex.localizedMessage ?: ex.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}
