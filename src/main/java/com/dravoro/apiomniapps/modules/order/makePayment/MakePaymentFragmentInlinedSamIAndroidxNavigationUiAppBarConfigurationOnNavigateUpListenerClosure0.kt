/*
 * Bridges a Kotlin lambda to the navigation library's up-navigation listener interface.
 */
package com.dravoro.apiomniapps.modules.order.makePayment

import androidx.navigation.ui.AppBarConfiguration

/** Adapts a Kotlin function to [AppBarConfiguration.OnNavigateUpListener]. */
class MakePaymentFragmentInlinedSamIAndroidxNavigationUiAppBarConfigurationOnNavigateUpListenerClosure0(
    private val function: () -> Boolean
) : AppBarConfiguration.OnNavigateUpListener {
    /**
     * Returns the lambda's result unchanged on each call.
     */
    override fun onNavigateUp(): Boolean = function()
}
