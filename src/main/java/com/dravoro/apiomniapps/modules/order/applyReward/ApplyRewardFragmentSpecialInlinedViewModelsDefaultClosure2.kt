/*
 * Resolves a ViewModelStore lazily: each call asks the producer for its owner and returns that
 * owner's store, so the owner is fetched at call time.
 */
package com.dravoro.apiomniapps.modules.order.applyReward

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ApplyRewardFragmentSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: Function0<ViewModelStoreOwner>) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        val owner = ownerProducer()
        return owner.viewModelStore
    }

}
