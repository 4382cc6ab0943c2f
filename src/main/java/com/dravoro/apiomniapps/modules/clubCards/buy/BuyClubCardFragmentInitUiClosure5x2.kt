/*
 * Wraps the fragment's makePaymentMethodDefault as a function value taking a PaymentMethod, so it
 * can be passed as a callback.
 */
package com.dravoro.apiomniapps.modules.clubCards.buy

import com.dravoro.mobilesdk.models.payments.PaymentMethod

internal class BuyClubCardFragmentInitUiClosure5x2(private val fragment: BuyClubCardFragment) : (PaymentMethod) -> Unit {
    override fun invoke(method: PaymentMethod) {
        fragment.makePaymentMethodDefault(method)
    }
}
