/*
 * Passes an Offer to the wallet fragment, which shows it in the my-offer alert dialog.
 */
package com.dravoro.apiomniapps.modules.wallet

import com.dravoro.mobilesdk.models.offers.Offer

internal class WalletFragmentInitObserversClosure7x1(private val fragment: WalletFragment) : Function1<Offer,Unit>{
    override fun invoke(myOffer: Offer) {
        fragment.showMyOfferAlertDialog(myOffer)
    }

}
