package com.dravoro.apiomniapps.modules.order.applyReward

import androidx.fragment.app.Fragment

class ApplyRewardFragmentSpecialInlinedViewModelsDefaultClosure(private val thisViewModels: Fragment) :
    Function0<Fragment> {
    override fun invoke() = thisViewModels
}
