package com.dravoro.apiomniapps.modules.order.makePayment

import com.dravoro.mobilesdk.CCAppManager
import com.dravoro.mobilesdk.models.payments.PaymentMethod

/** Makes the given payment method the default one for the selected store. */
internal class MakePaymentFragmentInitObserversClosure6x2(
    private val fragment: MakePaymentFragment
) : (PaymentMethod) -> Unit {
    override fun invoke(method: PaymentMethod) {
        // Requires a selected store at tap time; the `!!` throws when none is set.
        fragment.mViewModel.makePaymentMethodDefault(method, CCAppManager.shared().selectedStore!!.id)
    }
}
