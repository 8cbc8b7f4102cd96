/*
 * Styles a clickable text span in the accent color without an underline; a click runs the given
 * handler or, when none is given, opens the text in a browser.
 */
package com.fenroLix.utils

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.fenroLix.R

class LinkClickableSpan(
    val text: String,
    val title: String,
    val context: Context?,
    private val onClick: ((View) -> Unit)? = null
) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        // context!! throws if the span is drawn while context is null.
        ds.color = ContextCompat.getColor(context!!, R.color.colorAccent)
    }

    override fun onClick(view: View) {
        if (onClick != null) {
            onClick.invoke(view)
        } else {
            context?.let {
                UtilsFunction.openBrowser(it, text)
            }
        }
    }
}
