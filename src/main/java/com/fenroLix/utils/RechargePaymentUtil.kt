/*
 * Starts a recharge for a chosen payment method. The share type opens a share chooser with a
 * payment link, and any other type opens DisclaimerActivity on a URL that carries the amount.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.Intent
import com.fenroLix.R
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.view.DisclaimerActivity

object RechargePaymentUtil {
    fun launchRechargePayment(
        context: Context,
        selectedPayment: RechargePayment?,
        amount: Int
    ) {
        // A null payment does nothing.
        selectedPayment?.run {
            if (type == PAYMENTMETHOD.SHARE) {
                initShareUrl(context, this, amount)
            } else {
                initWebView(context, this, amount)
            }
        }

    }

    private fun initWebView(context: Context, selectedPayment: RechargePayment, amount: Int){
        val intent = Intent(context, DisclaimerActivity::class.java)
        intent.putExtra("title", "")
        // With url P and amount 20, the page gets P?amount=20&external_payment=true.
        intent.putExtra("url_conditions", "${selectedPayment.url}?amount=$amount&external_payment=true")
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun initShareUrl(context: Context, selectedPayment: RechargePayment, amount: Int){
        val share = context.getString(R.string.share_payment_recharge_body) + " " + context.getString(
            R.string.app_name
        )
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"

        // The shared link carries the amount but not the external_payment flag.
        val paymentUrl = "${selectedPayment.url}?amount=$amount"
        val texShare =
            context.getString(R.string.share_payment_recharge_text) + context.getString(R.string.app_name) + " " + paymentUrl

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, share)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, texShare)
        val intent = Intent.createChooser(sharingIntent, share)
        // The flag goes on the chooser, since the chooser is the intent actually started.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
