/*
 * Adapts a Boolean-returning Kotlin function to AppBarConfiguration.OnNavigateUpListener, so each
 * up-navigation result comes from that function.
 */
package com.dravoro.apiomniapps.modules.order.place

import androidx.navigation.ui.AppBarConfiguration

class PlaceOrderFragmentInlinedSamIAndroidxNavigationUiAppBarConfigurationOnNavigateUpListenerClosure0(private val function: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener {


    override fun onNavigateUp(): Boolean {
        return function()
    }
}
