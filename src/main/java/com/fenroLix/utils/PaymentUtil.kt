/*
 * Turns a chosen payment method into an activity launch. The target screen is picked by
 * payment.className, and the method and the tip are always passed as extras. The amount and
 * currency extras are added only when a service was given, so the target screen receives them only
 * in that case.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.Intent
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Service
import com.fenroLix.view.ecollect.EcollectActivity
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.serviceFinished.PayViewActivity

/**
 * Opens the screen that pays a service with the given method, or adds the card when there is no service:
 * a redsys card goes to the native card form, ecollect to its credentials form, any other method to
 * its payment page.
 */
class PaymentUtil(private val context: Context, private val service: Service?) {

    fun launchPayment(payment: Payment?, tip: Float, serviceId: String?) {
        // A null payment launches nothing.
        payment ?: return
        // Any className other than REDSYS or ECOLLECT opens PayViewActivity.
        val intent = Intent(context, when (payment.className) {
            PAYMENTMETHOD.REDSYS -> CardDataActivity::class.java
            PAYMENTMETHOD.ECOLLECT -> EcollectActivity::class.java
            else -> PayViewActivity::class.java
        })
        intent.putExtra("payment", payment)
        intent.putExtra("tip", tip)
        service?.let {
            intent.putExtra("total_amount", it.numericAmounts)
            intent.putExtra("service_currency", it.currency)
        }
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so context should be an Activity.
        context.startActivity(intent)
    }
}
