// Stands in for the segmented control library (com.alanvan segmented_control, not served by any registry here)
package com.alanvan.segmented_control

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

// One option of a SegmentedControlGroup; clicking it selects it (the group sets the click listener)
class SegmentedControlButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr)
