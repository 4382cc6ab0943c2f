/*
 * Opens the gift card detail screen from the wallet fragment. The chosen GiftCard goes into the
 * navigation bundle under the key selectedGiftCard, so the destination must read it with that same
 * key.
 */
package com.dravoro.apiomniapps.modules.wallet

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController

import com.dravoro.apiomniapps.R
import com.dravoro.mobilesdk.models.giftcards.GiftCard

internal class WalletFragmentInitObserversClosure6x2(private val fragment: WalletFragment) : Function1<GiftCard,Unit>{
    override fun invoke(giftCard: GiftCard) {
        val bundle = bundleOf(Pair("selectedGiftCard", giftCard))
        fragment.findNavController()
            .navigate(R.id.action_walletFragment_to_giftCardDetailFragment, bundle)
    }

}
