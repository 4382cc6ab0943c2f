/*
 * Each call invokes the owner producer again and returns that owner's ViewModelStore, so nothing
 * is cached.
 */
package com.dravoro.apiomniapps.modules.order.place

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class PlaceOrderFragmentSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
