package com.dravoro.apiomniapps.modules.order.checkout

import com.alanvan.segmented_control.SegmentedControlGroup

/**
 * Handles a tap on a tip segment by index; an index above 4 only selects the segment.
 */
internal class CheckoutFragmentInitListenersClosure9x1(
    private val group: SegmentedControlGroup,
    private val fragment: CheckoutFragment
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        group.setSelectedIndex(index, false)

        // the first four segments are suggested tips, the fifth opens the custom tip dialog
        if (index <= 3) {
            // The amount is passed to applyTip as its string form.
            val tipSuggestion = fragment.mViewModel.tips.value?.get(index)?.amount
            fragment.mViewModel.applyTip(tipSuggestion.toString())
        } else if (index == 4) {
            fragment.showCustomTipDialog()
        }
    }
}
