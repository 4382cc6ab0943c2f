/*
 * An AppCompat edit text that sets its typeface from the type and weight attributes of the CCView
 * styleable. Each of the three constructors calls init after super, so a view built in code or
 * inflated from XML gets the typeface either way. When an attribute is missing, its value stays
 * "0", and CCViewUtils picks the typeface for the resulting pair.
 */
package com.dravoro.mobilesdk.omniui.views.textfields

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.dravoro.mobilesdk.R
import com.dravoro.mobilesdk.omniui.views.CCViewUtils

class CCEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {
        init(null, context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs, context)
    }

    private fun init(attrs: AttributeSet?, context: Context) {
        var customType = "0"
        var customWeight = "0"
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CCView)
            try {
                customType = typedArray.getString(R.styleable.CCView_type) ?: "0"
                customWeight = typedArray.getString(R.styleable.CCView_weight) ?: "0"
            } finally {
                // Recycling in finally returns the TypedArray even if a getString call throws.
                typedArray.recycle()
            }
        }
        typeface = CCViewUtils.getCustomTypeface(context, customType, customWeight)
    }
}
