package com.dravoro.apiomniapps.modules.order.makePayment

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry
import kotlin.Lazy
import kotlin.reflect.KProperty

/** Supplies the view model store of the navigation graph's back stack entry. */
class MakePaymentFragmentSpecialInlinedNavGraphViewModelsDefaultClosure2(
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>
) : () -> ViewModelStore {
    /**
     * Reading value resolves the lazy entry on first use, so the view models live as long as that
     * graph.
     */
    override fun invoke(): ViewModelStore = backStackEntry.value.viewModelStore
}
