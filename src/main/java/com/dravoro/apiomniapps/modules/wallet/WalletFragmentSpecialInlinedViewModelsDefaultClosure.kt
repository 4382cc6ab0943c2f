package com.dravoro.apiomniapps.modules.wallet

import androidx.fragment.app.Fragment

/* Supplies the fragment itself as the owner for the viewModels delegate */
class WalletFragmentSpecialInlinedViewModelsDefaultClosure(private val fragment: Fragment) :
    Function0<Fragment> {
    /**
     * View models obtained through this owner share this fragment's lifetime.
     */
    override fun invoke(): Fragment = fragment
}
