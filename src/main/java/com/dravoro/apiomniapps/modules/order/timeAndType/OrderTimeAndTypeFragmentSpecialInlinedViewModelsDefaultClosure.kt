/*
 * Wraps a Fragment as a no-argument function that returns that same fragment on every call.
 */
package com.dravoro.apiomniapps.modules.order.timeAndType

import androidx.fragment.app.Fragment

class OrderTimeAndTypeFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) : Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
