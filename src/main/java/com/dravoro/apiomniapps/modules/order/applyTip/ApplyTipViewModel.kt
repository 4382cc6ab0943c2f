/*
 * Builds four tip suggestions of 15, 18, 20 and 30 percent from the shared online order total and
 * publishes them through LiveData. It may also mark one of them as selected, following the store's
 * preSelectTipOption setting. applyTip writes an amount to the shared order manager, taking typed
 * dollars before the selected suggestion.
 */
package com.dravoro.apiomniapps.modules.order.applyTip

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.dravoro.apiomniapps.common.utils.CurrencyUtils
import com.dravoro.apiomniapps.common.viewModels.BaseViewModel
import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.CCOrderManager
import com.dravoro.mobilesdk.models.account.TipSuggestion
import com.dravoro.mobilesdk.utilities.CCUtils

class ApplyTipViewModel(application: Application) : BaseViewModel(application) {

    private val tip1: TipSuggestion = TipSuggestion(15)
    private val tip2: TipSuggestion = TipSuggestion(18)
    private val tip3: TipSuggestion = TipSuggestion(20)
    private val tip4: TipSuggestion = TipSuggestion(30)

    val tips = MutableLiveData<List<TipSuggestion>>()
    val selectedTip = MutableLiveData<TipSuggestion>()

    init { run {
        // With no order total the whole block exits early, so tips never gets a value and its
        // observers never fire.
        val total = CCOrderManager.shared.onlineOrder.extras?.orderAmount?.total ?: return@run

        tip1.setAmountFromPercentage(total)
        tip2.setAmountFromPercentage(total)
        tip3.setAmountFromPercentage(total)
        tip4.setAmountFromPercentage(total)

        val list = listOf(
            tip1, tip2, tip3, tip4
        )

        // Preselect the suggestion whose whole-number percentage matches the store setting
        CCAppManager.shared().selectedStore.extras.orderSettings?.preSelectTipOption?.let {
            // The match uses the whole-number percentage as text, so a setting of "18" selects the
            // 18% tip. selectedTip is set at once, before tips is posted, so the observer already
            // sees it when the list arrives.
            if (!CCUtils.isStringEmpty(it)) {
                list.find { tip ->
                    tip.percentage.toInt().toString() == it
                }?.let { selected ->
                    selectedTip.value = selected
                }
            }
        }

        tips.postValue(list)
    } }

    /**
     * Custom text is read as dollars and converted to cents. If it does not parse and nothing is
     * selected, the order's tip is left unchanged.
     */
    fun applyTip(customTip: String) {
        customTip.toDoubleOrNull()?.let {
            CCOrderManager.shared.setTipAmount(CurrencyUtils.convertDollarsToCents(it))
        } ?: selectedTip.value?.let {
            CCOrderManager.shared.setTipAmount(it.amount)
        }
    }

}
