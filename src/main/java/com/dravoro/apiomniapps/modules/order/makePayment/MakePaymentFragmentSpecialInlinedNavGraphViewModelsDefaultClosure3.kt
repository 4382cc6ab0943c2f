/*
 * Produces the view model factory for a graph-scoped view model, preferring a caller-supplied
 * producer.
 */
package com.dravoro.apiomniapps.modules.order.makePayment

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import kotlin.Lazy
import kotlin.reflect.KProperty

/** Uses the given factory, falling back to the back stack entry's default factory. */
class MakePaymentFragmentSpecialInlinedNavGraphViewModelsDefaultClosure3(
    private val factoryProducer: (() -> ViewModelProvider.Factory?)?,
    private val backStackEntry: Lazy<NavBackStackEntry>,
    private val backStackEntryMetadata: KProperty<*>
) : () -> ViewModelProvider.Factory {
    /**
     * A null producer and a producer returning null both fall back, and only then is the lazy back
     * stack entry resolved.
     */
    override fun invoke(): ViewModelProvider.Factory =
        factoryProducer?.invoke()
            ?: backStackEntry.value.defaultViewModelProviderFactory
}
