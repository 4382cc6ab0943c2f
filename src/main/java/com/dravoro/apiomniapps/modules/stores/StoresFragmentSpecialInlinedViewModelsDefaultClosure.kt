/*
 * Returns the same stored Fragment on every call, for use wherever a () -> Fragment producer is
 * expected.
 */
package com.dravoro.apiomniapps.modules.stores

import androidx.fragment.app.Fragment

class StoresFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
