/*
 * Returns the same fragment it was built with each time it is invoked.
 */
package com.dravoro.apiomniapps.modules.order.storeMenu

import androidx.fragment.app.Fragment

class StoreMenuFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) :
        () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
