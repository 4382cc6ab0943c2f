/*
 * Collects the three kinds of payment source for one store in a single background load. Each kind
 * is published through its own LiveData, along with a flag for when all three are empty. Nothing
 * is posted until loadPaymentMethods is called; the getters only expose the holders. Loading
 * progress and errors go through the isLoading and exception LiveData inherited from
 * BaseViewModel.
 */
package com.dravoro.apiomniapps.modules.order.orderPaymentMethods

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCDataService
import com.dravoro.mobilesdk.DravoRoException
import com.dravoro.mobilesdk.models.FlexAccount
import com.dravoro.mobilesdk.models.account.Account
import com.dravoro.mobilesdk.models.giftcards.GiftCard
import com.dravoro.mobilesdk.models.payments.PaymentMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Loads everything the customer can pay the current order with in [store]:
 * saved credit cards, gift cards and (when the store allows them) flexible accounts.
 */
class OrderPaymentMethodsViewModel(private val store: Account, application: Application) : BaseViewModel(application) {

    private val _isMethodsEmpty = MutableLiveData<Event<Boolean>>()
    private val _giftCards = MutableLiveData<List<GiftCard>>()
    private val _paymentMethods = MutableLiveData<List<PaymentMethod>>()
    private val _flexAccounts = MutableLiveData<List<FlexAccount>>()

    fun isMethodsEmpty(): LiveData<Event<Boolean>> = _isMethodsEmpty

    fun getGiftCards(): LiveData<List<GiftCard>> = _giftCards

    fun getPaymentMethods(): LiveData<List<PaymentMethod>> = _paymentMethods

    fun getFlexAccounts(): LiveData<List<FlexAccount>> = _flexAccounts

    /**
     * Builds the link for adding a card from the current user's id and access token; CCDataService
     * may return null.
     */
    fun getAddPaymentCardUrl(accountId: Long): String? {
        val userId = CCAuthManager.shared().currentUser.id
        val token = CCAuthManager.shared().getAccessToken()
        return CCDataService.shared().getAddPaymentCardUrl(accountId, userId, token)
    }

    /** Loads the credit cards, gift cards and flexible accounts of the current customer. */
    fun loadPaymentMethods() {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val userId = CCAuthManager.shared().currentUser.id

                // a store without a card integration still takes gift cards and flexible accounts
                val integration = try { CCDataService.shared().getPaymentMethodIntegration(store.id) } catch (e: DravoRoException) { null }
                val paymentMethods = integration?.let { CCDataService.shared().getPaymentMethods(store.id, userId, it.id).data } ?: emptyList()
                // Lists are posted as each one arrives. A failure in a later request leaves the
                // earlier lists posted, while the later lists and the empty flag are not posted.
                _paymentMethods.postValue(paymentMethods)

                val giftCards = CCDataService.shared().getCustomerGiftCards(store.id, userId).data
                _giftCards.postValue(giftCards)

                var flexAccounts: List<FlexAccount> = emptyList()
                val capabilities = CCDataService.shared().getAccountCapabilities(store.id)
                // Flexible accounts are requested only when the store's capabilities allow them;
                // otherwise an empty list is posted.
                if (capabilities.flexibleAccounts) {
                    flexAccounts = CCDataService.shared().getFlexAccounts(store.id, userId).data
                }
                _flexAccounts.postValue(flexAccounts)

                // True only when all three lists are empty; for example, no cards, one gift card
                // and flexible accounts turned off gives false.
                _isMethodsEmpty.postValue(Event(paymentMethods.isEmpty() && giftCards.isEmpty() && flexAccounts.isEmpty()))
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }
}
