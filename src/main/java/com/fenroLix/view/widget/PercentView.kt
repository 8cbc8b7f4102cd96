/*
 * A percentage picker that shows a whole-number percent between two image buttons, where pressing
 * and holding a button keeps stepping the value. Each constructor inflates the layout and wires
 * both buttons to a RepeatListener, and each step changes _percent, notifies the registered
 * listener, then refreshes the text. Steps stay within 5 to 100, while setPercent only rejects
 * non-positive values and does not notify the listener.
 */
package com.fenroLix.view.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.fenroLix.R

class PercentView : FrameLayout {
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Starts at 5, the same floor that subtractPercent enforces.
     */
    private var _percent = 5

    fun getPercent(): Int = _percent

    /**
     * Non-positive values are ignored and the label is refreshed anyway; values above 100 are
     * accepted, so setPercent(150) followed by one press of less gives 149.
     */
    fun setPercent(value: Int) {
        if (value > 0)
            _percent = value
        updateView()
    }

    private var listener: ((Int) -> Unit)? = null
    fun onPercentChanged(listener: (Int) -> Unit){
        this.listener = listener
    }

    private fun initView(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        addView(inflater.inflate(R.layout.layout_percent_view, null, false))

        val lessBtn = findViewById<ImageButton>(R.id.buttonLess)
        val moreBtn = findViewById<ImageButton>(R.id.buttonMore)

        lessBtn.setOnTouchListener(RepeatListener {
            subtractPercent()
            updateView()
        })

        moreBtn.setOnTouchListener(RepeatListener {
            morePercent()
            updateView()
        })
    }

    fun updateView(){
        findViewById<TextView>(R.id.tipAmountText).apply {
            text = "$_percent%"
        }
    }

    /**
     * Capped at 100; the listener is still called when the value is already at the cap and did not
     * change.
     */
    private fun morePercent(){
        if (_percent < 100)
            _percent += 1
        listener?.invoke(_percent)
    }


    /**
     * Floor of 5; at 5 a press leaves the value unchanged but still notifies the listener.
     */
    private fun subtractPercent(){
        if (_percent > 5)
            _percent -= 1
        listener?.invoke(_percent)
    }

    /**
     * Press-and-hold repeater: one click fires on touch-down, the next after 400 ms, then one
     * every 100 ms until release or cancel.
     */
    class RepeatListener(private val clickListener : () -> Unit) : OnTouchListener{
        /**
         * Created without an explicit Looper, so it posts to the looper of the thread that
         * constructs the listener.
         */
        private val handler = Handler()


        override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {

            return when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Clearing any pending repeat first keeps a fresh press from running two
                    // repeat chains at once.
                    handler.removeCallbacks(handlerRunnable)
                    handler.postDelayed(handlerRunnable, 400)
                    touchedView = view
                    touchedView?.isPressed = true
                    clickListener.invoke()
                    return true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(handlerRunnable)
                    touchedView?.isPressed = false
                    touchedView = null
                    return true
                }

                else -> false
            }

        }

        /**
         * Set on touch-down and cleared on release; the runnable reads it to decide whether to
         * keep repeating.
         */
        private  var touchedView : View? = null

        private val handlerRunnable = object : Runnable {
            override fun run() {
                if (touchedView?.isEnabled == true) {
                    handler.postDelayed(this, 100)
                    clickListener.invoke()
                } else {
                    // if the view was disabled by the clickListener, remove the callback
                    handler.removeCallbacks(this)
                    touchedView?.isPressed = false
                    touchedView = null
                }
            }
        }
    }

}
