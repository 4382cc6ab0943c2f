package com.dravoro.apiomniapps.modules.order.timeAndType

import androidx.fragment.app.Fragment

class OrderTimeAndTypeFragmentSpecialInlinedViewModelsDefaultClosure(private val thisViewModels: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return thisViewModels
    }
}
