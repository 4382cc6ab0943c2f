package com.dravoro.apiomniapps.modules.profile

import androidx.fragment.app.Fragment

// Owner producer for the fragment's viewModels() delegate: supplies the fragment itself.
class ProfileFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) : () -> Fragment {
    /**
     * Returns the same fragment on every call, so ViewModels stay scoped to it.
     */
    override fun invoke(): Fragment {
        return fragment
    }
}
