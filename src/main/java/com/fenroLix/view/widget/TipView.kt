/*
 * A tip-amount stepper that shows a currency-formatted total between minus and plus buttons. Each
 * click adds or removes stepAmount, notifies the listener with the new total, then redraws the
 * text. The currency format defaults to the device's primary locale and is created after initView,
 * so the text is first drawn when initTip or updateView is called. setCurrency and setStepAmount
 * only store values, and the label shows a new currency after the next updateView.
 */
package com.fenroLix.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction
import java.text.NumberFormat

class TipView : FrameLayout {
    constructor(context: Context) : super(context) {
        initView()
        // Android N and later expose a locale list, so its first entry is used; older versions use
        // the single configuration locale.
        defaultFormat = NumberFormat.getCurrencyInstance(if(UtilsFunction.isAndroidN()) resources.configuration.locales[0] else resources.configuration.locale)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
        defaultFormat = NumberFormat.getCurrencyInstance(if(UtilsFunction.isAndroidN()) resources.configuration.locales[0] else resources.configuration.locale)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
        defaultFormat = NumberFormat.getCurrencyInstance(if(UtilsFunction.isAndroidN()) resources.configuration.locales[0] else resources.configuration.locale)
    }

    private var totalTip = 0F
    private var listener: ((Float) -> Unit)? = null
    fun onTipChanged(listener: (Float)-> Unit){
        this.listener = listener
    }
    /**
     * The amount added or removed per click, 1 by default.
     */
    private var stepAmount : Float = 1F

    private lateinit var defaultFormat: NumberFormat

    private fun initView(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_tip_view, null)
        addView(view)

        val lessBtn = view.findViewById<ImageButton>(com.fenrolix.customer.etaxicb.R.id.buttonLessTip)
        val moreBtn = view.findViewById<ImageButton>(com.fenrolix.customer.etaxicb.R.id.buttonMoreTip)

        lessBtn.setOnClickListener {
            subtractAmountToTotalTip()
            updateView()
        }

        moreBtn.setOnClickListener {
            addAmountToTotalTip()
            updateView()
        }
    }

    /**
     * A non-positive total leaves both the tip and the buttons' clickable and focusable state
     * unchanged, and only redraws the label. Passing editable false turns off clicking on both
     * buttons.
     */
    fun initTip(total : Float, editable : Boolean) {
        if (total > 0) {
            totalTip = total

            findViewById<ImageButton>(R.id.buttonMoreTip).isClickable = editable
            findViewById<ImageButton>(R.id.buttonMoreTip).isFocusable = editable

            findViewById<ImageButton>(R.id.buttonLessTip).isClickable = editable
            findViewById<ImageButton>(R.id.buttonLessTip).isFocusable = editable
        }
        updateView()
    }

    fun updateView(){
        val stringFormat = defaultFormat.format(totalTip)
        findViewById<TextView>(R.id.tipAmountText).apply {
            text = stringFormat
        }
    }

    private fun addAmountToTotalTip(){
        totalTip += stepAmount
        listener?.invoke(totalTip)
    }

    /**
     * The step is removed only when the whole step fits, so the total never goes below zero: with
     * a total of 1.5 and a step of 1 the total becomes 0.5, and the next click leaves it at 0.5.
     * The listener fires either way.
     */
    private fun subtractAmountToTotalTip(){
        if (totalTip >= stepAmount)
            totalTip -= stepAmount
        listener?.invoke(totalTip)
    }

    /**
     * The second argument passed to UtilsFunction.getCurrencyFormat is always true here.
     */
    fun setCurrency(isoCurrencyCode: String){
        defaultFormat = UtilsFunction.getCurrencyFormat(isoCurrencyCode, true)
    }

    fun setStepAmount(amount: Float) {
        stepAmount = amount
    }

    fun getTipAmount(): Float {
        return totalTip
    }
}
