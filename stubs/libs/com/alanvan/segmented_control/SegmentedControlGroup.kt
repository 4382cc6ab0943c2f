// Stands in for the segmented control library (com.alanvan segmented_control, not served by any registry here)
package com.alanvan.segmented_control

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

// A row of SegmentedControlButtons of which one at a time is selected
class SegmentedControlGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // told the index of a newly selected button
    var onSelectedOptionChangeCallback: ((Int) -> Unit)? = null

    private var selectedIndex = -1

    private fun buttons(): List<SegmentedControlButton> =
        (0 until childCount).map { getChildAt(it) }.filterIsInstance<SegmentedControlButton>()

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is SegmentedControlButton) {
            // a click always reaches the callback, also on the selected button (e.g. "Custom" again)
            child.setOnClickListener { select(buttons().indexOf(child)) }
        }
    }

    // Selects the button at index; when the selection changes the callback hears of it
    // (no animation here: the selection just moves)
    fun setSelectedIndex(index: Int, animated: Boolean) {
        if (index == selectedIndex) return
        select(index)
    }

    private fun select(index: Int) {
        selectedIndex = index
        buttons().forEachIndexed { i, button -> button.isSelected = i == index }
        onSelectedOptionChangeCallback?.invoke(index)
    }
}
