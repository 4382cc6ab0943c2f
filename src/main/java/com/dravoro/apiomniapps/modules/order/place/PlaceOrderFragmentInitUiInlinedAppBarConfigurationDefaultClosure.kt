/*
 * A shared function object whose invocation always returns false.
 */
package com.dravoro.apiomniapps.modules.order.place

object PlaceOrderFragmentInitUiInlinedAppBarConfigurationDefaultClosure : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
