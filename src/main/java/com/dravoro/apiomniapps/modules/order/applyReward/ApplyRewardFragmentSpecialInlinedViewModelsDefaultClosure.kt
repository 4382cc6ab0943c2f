/*
 * Supplier that returns, on every call, the same fragment it was constructed with.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import androidx.fragment.app.Fragment

class ApplyRewardFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) :
    Function0<Fragment> {
    override fun invoke() = fragment
}
