/*
 * Captures a Fragment at construction and returns that same instance on every invocation.
 */
package com.dravoro.apiomniapps.modules.order.place

import androidx.fragment.app.Fragment

class PlaceOrderFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) : () -> Fragment {


    override fun invoke(): Fragment {
        return fragment
    }
}
