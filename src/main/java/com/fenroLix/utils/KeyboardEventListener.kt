/*
 * Reports whether the soft keyboard looks open by comparing the content view's visible frame with
 * its root height on each global layout pass. The callback gets the state once at construction and
 * then only when it changes. Pausing the activity removes the layout listener.
 */
package com.fenroLix.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class KeyboardEventListener (
        private val activity: AppCompatActivity,
        private val callback: (Boolean) -> Unit
) : LifecycleObserver {
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val keyboardState = isKeyboardOpen()

        // prevValue starts null, so the first layout pass always dispatches, even when init
        // already reported the same state.
        if (prevValue == null || keyboardState != prevValue) {
            prevValue = keyboardState
            dispatchKeyboardEvent(keyboardState)
        }
    }

    private var rootView: View? = null
    private var prevValue: Boolean? = null

    /**
     * Runs after the property initializers above, so rootView is set before isKeyboardOpen reads
     * it.
     */
    init {
        rootView = getRootView(activity)
        dispatchKeyboardEvent(isKeyboardOpen())
        activity.lifecycle.addObserver(this)
        registerKeyboardListener()
    }

    private fun registerKeyboardListener() = getRootView(activity).viewTreeObserver.addOnGlobalLayoutListener(listener)

    private fun dispatchKeyboardEvent(isOpen: Boolean) = callback(isOpen)

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterKeyboardListener()
    }

    private fun unregisterKeyboardListener() {
        getRootView(activity).viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    fun isKeyboardOpen(): Boolean {
        val r = Rect()
        rootView?.getWindowVisibleDisplayFrame(r)

        val screenHeight = rootView?.rootView?.height
        // The height hidden from the visible frame, in pixels. Divided by density it becomes dp:
        // 1000px at density 2.5 gives 400dp, which is above the 200dp threshold, so the keyboard
        // counts as open. A null rootView gives 0 and false.
        val heightDiff = screenHeight?.minus((r.bottom - r.top ))

        val density = activity.resources.displayMetrics.density
        val value = (heightDiff?.div(density)) ?: 0F

        return value > 200
    }

    private fun getRootView(activity: AppCompatActivity): View = activity.findViewById(android.R.id.content)
}
