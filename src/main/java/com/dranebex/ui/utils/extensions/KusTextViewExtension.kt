/*
 * Cuts a spannable TextView's text to its max lines after the first layout pass and appends an
 * ellipsis.
 */
package com.dranebex.ui.utils.extensions

import android.text.Layout
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Ellipsizes a spannable text view to its max lines once it has been laid out.
 */
fun TextView.ellipsizeSpannableTextView() {
    val textView = this
    textView.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed first so it runs only once, since setText below triggers another layout.
            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val maxLines = textView.maxLines
            val layout: Layout = textView.layout
            if (layout.lineCount <= maxLines) {
                return
            }
            // Stops three chars before the end of the last allowed line so the dots fit; end 120
            // keeps 117.
            val end = layout.getLineEnd(maxLines - 1)
            textView.setText(
                textView.text.subSequence(0, (end - 3).coerceAtLeast(0)),
                TextView.BufferType.SPANNABLE
            )
            textView.append("...")
        }
    })
}
