/*
 * Turns a function that yields a ViewModelStoreOwner into one that yields its ViewModelStore,
 * calling the producer again on every invoke.
 */
package com.dravoro.apiomniapps.modules.order.timeAndType

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class OrderTimeAndTypeFragmentSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: Function0<ViewModelStoreOwner>) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
