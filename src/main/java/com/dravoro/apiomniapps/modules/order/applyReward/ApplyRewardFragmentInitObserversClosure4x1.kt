/*
 * Callback that opens the fragment's can-use dialog, passing the offer first and null second.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import com.dravoro.mobilesdk.models.offers.Offer

internal class ApplyRewardFragmentInitObserversClosure4x1(private val fragment: ApplyRewardFragment) :
    Function1<Offer, Unit> {
    override fun invoke(offer: Offer) {
        fragment.showCanUseDialog(offer, null)
    }
}
