package com.dravoro.apiomniapps.modules.settings

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the view model store of the owner produced by [ownerProducer].
 */
class SettingsFragmentSpecialInlinedViewModelsDefaultClosure2(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStore {

    /**
     * Calls the producer on every invocation, so the store comes from whatever owner it returns at
     * that moment.
     */
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
