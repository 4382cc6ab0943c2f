/*
 * Handles a segment tap: positions up to 3 apply that preset tip's amount, position 4 opens the
 * custom tip dialog, and any other position only updates the selection.
 */
package com.dravoro.apiomniapps.modules.scannedOrder

import com.alanvan.segmented_control.SegmentedControlGroup

internal class ScannedOrderFragmentInitListenersClosure7x1(
    private val group: SegmentedControlGroup,
    private val fragment: ScannedOrderFragment
) :
    (Int) -> Unit {
    override fun invoke(position: Int) {
        group.setSelectedIndex(position, false)
        if (position <= 3) {
            fragment.mViewModel.applyTip(fragment.mViewModel.tips.value?.get(position)?.amount.toString())
        } else if (position == 4) {
            fragment.showCustomTipDialog()
        }
    }
}
