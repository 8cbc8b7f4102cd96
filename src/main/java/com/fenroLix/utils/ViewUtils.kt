/*
 * Stateless UI helpers: hiding the soft keyboard, a short grow-and-shrink pulse, and a marker icon
 * builder that draws a given view with no background.
 */
package com.fenroLix.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.maps.android.ui.IconGenerator

object ViewUtils {

    fun hideSoftKeyboard(activity: Activity) {
        // When nothing has focus, a new View stands in, so there is always a view to read a window
        // token from.
        val view = activity.currentFocus ?: View(activity)
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Briefly enlarges the view and brings it back to its size, then runs onEnd.
     */
    fun scaleView(view: View, onEnd: () -> Unit) {
        // The two 150 ms phases are chained through end actions, so shrinking starts only after
        // growing ends and onEnd runs about 300 ms after the call.
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(150).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(150).withEndAction { onEnd() }.start()
        }.start()
    }

    /**
     * Icon generator that draws view as the marker icon, without the default bubble background.
     */
    fun getIconFactory(context: Context, view: View): IconGenerator {
        val iconFactory = IconGenerator(context)
        iconFactory.setContentView(view)
        iconFactory.setBackground(null)
        return iconFactory
    }
}
