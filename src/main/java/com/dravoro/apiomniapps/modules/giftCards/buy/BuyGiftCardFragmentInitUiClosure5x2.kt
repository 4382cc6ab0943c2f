/*
 * Wraps the fragment's makePaymentMethodDefault as a (PaymentMethod) -> Unit function, forwarding
 * each invoked method unchanged.
 */
package com.dravoro.apiomniapps.modules.giftCards.buy

import com.dravoro.mobilesdk.models.payments.PaymentMethod

internal class BuyGiftCardFragmentInitUiClosure5x2 internal constructor(private val fragment: BuyGiftCardFragment) :
    (PaymentMethod) -> Unit {
    override operator fun invoke(method: PaymentMethod) {
        fragment.makePaymentMethodDefault(method)
    }

}
