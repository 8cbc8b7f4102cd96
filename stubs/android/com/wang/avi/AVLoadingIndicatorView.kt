// Stand-in for the unavailable loading-indicator library view, written for this project from its
// callers (adapter/PromoListAdapter, adapter/PaymentToAddAdapter, paymentMethods/PaymentMethodsFragment),
// which only find it by id and set its visibility. It draws as a plain ProgressBar.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Ignores indicatorName and the other indicator attributes that the library's view draws from.
 */
class AVLoadingIndicatorView : ProgressBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
