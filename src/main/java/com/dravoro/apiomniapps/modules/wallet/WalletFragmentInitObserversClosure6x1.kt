/*
 * Hands a GiftCard to the wallet fragment, which shows that card's QR dialog.
 */
package com.dravoro.apiomniapps.modules.wallet

import com.dravoro.mobilesdk.models.giftcards.GiftCard

internal class WalletFragmentInitObserversClosure6x1(private val fragment: WalletFragment) : Function1<GiftCard,Unit>{
    override fun invoke(giftcard: GiftCard) {
        fragment.showGiftCardQrDialog(giftcard)
    }
}
