/*
 * Turns a ViewModelStoreOwner producer into a ViewModelStore producer; the owner is fetched again
 * on each invoke.
 */
package com.dravoro.apiomniapps.modules.stores

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class StoresFragmentSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
