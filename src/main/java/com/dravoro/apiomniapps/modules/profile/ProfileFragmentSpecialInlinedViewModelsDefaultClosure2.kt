package com.dravoro.apiomniapps.modules.profile

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Store producer for the fragment's viewModels() delegate: returns the owner's ViewModelStore.
class ProfileFragmentSpecialInlinedViewModelsDefaultClosure2(private val ownerProducer: () -> Any) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        // The cast throws ClassCastException if the produced owner isn't a ViewModelStoreOwner.
        val owner = ownerProducer.invoke() as ViewModelStoreOwner
        return owner.viewModelStore
    }
}
