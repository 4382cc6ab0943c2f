/*
 * Loads an account's offers for the current order and places the order with a chosen offer and
 * reward, each on an IO coroutine. getOrderOffers splits the wallet response into issued offers,
 * eligible rewards and at most one points redeemer, and publishes them through LiveData.
 * calculatePointsRedeemerDiscount reads that redeemer, so it returns an empty string until a load
 * has set it. The setters write straight into the shared order manager, which placeOrder then
 * submits. Loading, error and navigation signals go through the base class's isLoading, exception
 * and navigateTo fields.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dravoro.apiomniapps.common.utils.AppUtils
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.apiomniapps.common.viewModels.Event
import com.dravoro.mobilesdk.CCAuthManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.offers.Offer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ApplyRewardViewModel(application: Application) : BaseViewModel(application) {
    val offers = MutableLiveData<List<Offer>>()
    val eligibleOffers = MutableLiveData<List<Offer>>()
    /**
     * First eligible reward whose type is PointsRedeemer, or null when the response has none.
     */
    val pointsRedeemer = MutableLiveData<Offer>()

    companion object Navigation {
        const val orderDetail = "OrderDetail"
    }

    fun getOrderOffers(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                val walletResponse =
                    CCOrderManager.shared.getOrderOffers(accountId, CCAuthManager.shared().currentUser.id)
                // The full response is stored on the shared order manager before any LiveData is
                // posted.
                CCOrderManager.shared.walletResponse = walletResponse

                // The points redeemer is published on its own and kept out of the eligible list
                val eligibleRewards = walletResponse.eligibleRewards
                val pointsRedeemer =
                    eligibleRewards.firstOrNull { it.offerType == "PointsRedeemer" }
                this@ApplyRewardViewModel.pointsRedeemer.postValue(pointsRedeemer)

                val issuedOffers = walletResponse.issuedOffers
                offers.postValue(issuedOffers)
                eligibleOffers.postValue(eligibleRewards.filter { it.offerType != "PointsRedeemer" })

            } catch (e: Exception) {
                // The log label is the method name at the top of a fresh stack trace, or Unknown
                // if that trace is empty.
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                // Runs after both success and failure, so the loading flag is always cleared.
                isLoading.postValue(false)
            }
        }
    }

    fun placeOrder(offer: Offer?, reward: Offer?) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoading.postValue(true)
            try {
                CCOrderManager.shared.setOffer(offer, reward)
                CCOrderManager.shared.place()
                navigateTo.postValue(Event(orderDetail))
            } catch (e: Exception) {
                AppUtils.logClientException("${Throwable().stackTrace.firstOrNull()?.methodName ?: "Unknown"} Error.", e)
                // Clears the offer and reward set before the failed place call, so a failed order
                // leaves no selection on the manager.
                CCOrderManager.shared.setOffer(null, null)
                exception.postValue(Event(e.localizedMessage ?: e.toString()))
            } finally {
                isLoading.postValue(false)
            }
        }
    }

    fun calculatePointsRedeemerDiscount(points: Long): String {
        val pointsRedeemer = pointsRedeemer.value ?: return ""
        // The discount is the rate in cents times the points, e.g. a rate of 5 with 200 points
        // gives 1000, which is then formatted.
        return CurrencyUtils.formatLongToDecimals(pointsRedeemer.extras.discountRateInCents * points)
    }

    fun setPointsToRedeem(points: Long) {
        CCOrderManager.shared.setRedeemablePoints(points)
    }

    fun setOffer(offer: Offer?, reward: Offer?) {
        CCOrderManager.shared.setOffer(offer, reward)
    }
}
