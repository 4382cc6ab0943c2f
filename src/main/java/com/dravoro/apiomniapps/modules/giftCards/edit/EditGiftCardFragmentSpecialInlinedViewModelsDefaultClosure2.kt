package com.dravoro.apiomniapps.modules.giftCards.edit

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Retrieves the [ViewModelStore] tied to the [ViewModelStoreOwner] which was created by the
 * given [ownerProducer] function.
 */
class EditGiftCardFragmentSpecialInlinedViewModelsDefaultClosure2(
    private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStore {
    /**
     * The owner is produced anew on every call and never cached, so the store returned is always
     * that of whatever owner the producer yields at the time of the call.
     */
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
