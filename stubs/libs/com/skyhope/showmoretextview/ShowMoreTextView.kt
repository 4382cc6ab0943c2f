// Stands in for ShowMoreTextView (com.skyhope showmoretextview, not served by any registry here)
package com.skyhope.showmoretextview

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

// A TextView that shows only the first lines of its text followed by "... <show more>";
// clicking "show more" shows the whole text followed by "<show less>", which collapses it again.
class ShowMoreTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var showingLine = 0
    private var showMoreText = "Show more"
    private var showLessText = "Show less"
    private var showMoreColor = Color.RED
    private var showLessColor = Color.RED

    // the text as the caller set it, and the collapsed / expanded form this view shows instead
    private var fullText: CharSequence = ""
    private var shownText: String? = null

    fun setShowingLine(lineNumber: Int) {
        showingLine = lineNumber
        maxLines = lineNumber
        shownText = null
        requestLayout()
    }

    fun addShowMoreText(text: String) {
        showMoreText = text
    }

    fun addShowLessText(text: String) {
        showLessText = text
    }

    fun setShowMoreColor(color: Int) {
        showMoreColor = color
    }

    fun setShowLessTextColor(color: Int) {
        showLessColor = color
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (showingLine <= 0 || layout == null || text.toString() == shownText) return
        // the caller has set a new text: collapse it if it has more lines than allowed
        fullText = text.toString()
        if (layout.lineCount > showingLine) {
            val lineEnd = layout.getLineEnd(showingLine - 1)
            post { collapse(lineEnd) }
        }
    }

    private fun collapse(lineEnd: Int) {
        val suffix = "... $showMoreText"
        val keep = (lineEnd - suffix.length).coerceIn(0, fullText.length)
        val collapsed = SpannableStringBuilder(fullText.subSequence(0, keep).trimEnd()).append("... ")
        appendLink(collapsed, showMoreText, showMoreColor) { expand(lineEnd) }
        maxLines = showingLine
        show(collapsed)
    }

    private fun expand(lineEnd: Int) {
        val expanded = SpannableStringBuilder(fullText).append(" ")
        appendLink(expanded, showLessText, showLessColor) { collapse(lineEnd) }
        maxLines = Int.MAX_VALUE
        show(expanded)
    }

    private fun appendLink(builder: SpannableStringBuilder, label: String, color: Int, action: () -> Unit) {
        val start = builder.length
        builder.append(label)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color
                ds.isUnderlineText = false
            }
        }, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun show(content: SpannableStringBuilder) {
        shownText = content.toString()
        movementMethod = LinkMovementMethod.getInstance()
        text = content
    }
}
