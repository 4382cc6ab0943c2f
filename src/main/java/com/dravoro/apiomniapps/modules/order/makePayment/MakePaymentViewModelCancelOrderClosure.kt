package com.dravoro.apiomniapps.modules.order.makePayment

import com.dravoro.mobilesdk.CCOrderManager
import kotlinx.coroutines.CoroutineScope

/** Cancels the current order, printing any failure instead of propagating it. */
internal class MakePaymentViewModelCancelOrderClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Failures are only printed, so the caller never learns whether the cancel succeeded.
        try {
            CCOrderManager.shared.cancelOrder()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
