/*
 * Loads the account's child stores, orders them nearest-first from the last known location,
 * records the chosen store, and checks whether the signed-in user is already a customer of that
 * store, creating one when needed. Each network call runs in a coroutine on the IO dispatcher and
 * reports only through LiveData: isLoading while it runs, the result on a success, and a message
 * on exception after logging. Results are wrapped in Event so each one is handled once.
 * currentLocation is shared by fetchStores and updateCurrentLocation, so the list is sorted
 * whichever of the two arrives first.
 */
package com.dravoro.apiomniapps.modules.accountStores

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.Coordinate
import com.dravoro.apiomniapps.common.utils.LocationUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.models.AccountCapabilities
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.customer.Customer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccountStoresViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the list as last posted. It is sorted by distance only when a location was known at
     * posting time.
     */
    val stores       : MutableLiveData<List<Account>>                    = MutableLiveData()
    val user         : MutableLiveData<Event<Customer?>>                 = MutableLiveData()
    val createCustomer            : MutableLiveData<Event<Boolean?>>     = MutableLiveData()
    val accountCapabilities       : MutableLiveData<Event<AccountCapabilities?>>     = MutableLiveData()
    
    /**
     * Set only by updateCurrentLocation and read by sortByLocation each time a list is posted.
     */
    private var currentLocation: Coordinate = Coordinate()
    
    fun fetchStores() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            
            try {
                // Only children.data is used, and only this one call is made.
                val children = CCDataService.shared().getAccountChildStores(0, 100)
                isLoading.postValue(false)
                stores.postValue(sortByLocation(children.data))
            
            } catch (e: Exception) {
                // The label comes from the top stack frame of a Throwable created here. It falls
                // back to "Unknown" when the trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // Falls back to toString() when the exception has no localized message.
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
                isLoading.postValue(false)
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    
    private fun sortByLocation(stores: List<Account>): List<Account> {
        // If either coordinate is exactly 0.0, the list comes back unsorted and unchanged. For
        // example, latitude 51.5 with longitude 0.0 counts as no location.
        if (currentLocation.latitude == 0.0 || currentLocation.longitude == 0.0) return stores
        
        stores.forEach {
            // Writes distance onto each Account object in place, so anything holding these same
            // objects sees the new value.
            it.distance = LocationUtils.getDistanceInMeters(
                currentLocation,
                Coordinate(it.latitude, it.longitude)
            )
        }
        
        // sortedBy returns a new list in ascending order, nearest first. Stores with equal
        // distances keep their input order.
        return stores.sortedBy { it.distance }
    }
    
    fun onStoreSelected(store: Account) {
        // Set the selected store in the shared app manager
        CCAppManager.shared().selectedStore = store
        // If the store is not listing-only, fetch its account capabilities.
        if (!store.isListingOnly) {
            getAccountCapabilities(store.id)
        }
    }
    
    fun createCustomer(store: Account) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The signed-in user's name, email and phone become the new customer record, with
                // "Mobile" passed as the last argument.
                val user = CCAuthManager.shared().currentUser

                CCDataService.shared().createCustomer(
                    store.id,
                    user.firstName,
                    user.lastName,
                    user.emailAddress,
                    user.phoneNumber,
                    "Mobile"
                )
                // Posts the signed-in user rather than anything returned by createCustomer, so
                // observers of user handle this case the same way as a found customer.
                this@AccountStoresViewModel.user.postValue(Event(user))
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    
    fun getAccountCapabilities(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)

            try {
                // Fetch account capabilities from the data service
                val capabilities = CCDataService.shared().getAccountCapabilities(accountId)

                // Post the result to accountCapabilities LiveData, wrapped in an Event
                isLoading.postValue(false)
                accountCapabilities.postValue(Event(capabilities))
            } catch (e: Exception) {
                // Log the exception and post the error message
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
    
    /**
     * Returns nothing; the answer arrives on LiveData instead. On success the customer goes to
     * user. Any exception, not just a missing customer, posts true to createCustomer along with
     * the error message.
     */
    fun isCustomerAssociatedWithAccount(customerId: Long, accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            
            try {
                // Fetch the customer linked to this account; failure requests customer creation.
                val currentCustomer = CCDataService.shared().getCustomerByAccount(customerId,accountId)
                
                isLoading.postValue(false)

                user.postValue(Event(currentCustomer))

            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                createCustomer.postValue(Event(true))
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun updateCurrentLocation(currentLocation: Coordinate) {
        this.currentLocation = currentLocation
        // Re-sorts whatever list is already held. If no list has been loaded yet, it posts an
        // empty list.
        stores.postValue(sortByLocation(stores.value ?: listOf()))
    }
}
