/*
 * Calls the supplied owner producer on every invoke and returns its ViewModelStore, so the store
 * is found only when asked for.
 */
package com.dravoro.apiomniapps.modules.wallet

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class WalletFragmentSpecialInlinedViewModelsDefaultClosure4(private val ownerProducer: () -> ViewModelStoreOwner) :
    Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
