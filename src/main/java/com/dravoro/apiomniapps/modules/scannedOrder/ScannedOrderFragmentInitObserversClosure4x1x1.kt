/*
 * Finishes the fragment's host activity, or does nothing when no activity is attached.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

internal class ScannedOrderFragmentInitObserversClosure4x1x1(private val fragment: ScannedOrderFragment) : () -> Unit {
    override fun invoke() {
        fragment.activity?.finish()
    }
}
