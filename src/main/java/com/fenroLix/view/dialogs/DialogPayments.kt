/*
 * Builds a one-shot list dialog of a service's payment methods. Picking a method launches it
 * through PaymentUtil, passing the service's tip and id.
 */
package com.fenroLix.view.dialogs

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil

/**
 * Lists the payment methods available for a service and launches the chosen one through PaymentUtil.
 * The listener hears true when a payment was launched, false when the list was dismissed.
 */
class DialogPayments(private val context: Context, private val service: Service?, private val listener: (Boolean) -> Unit) {

    fun showPaymentsDialog(paymentsAvailable: PaymentsAvailable) {
        val payments = paymentsAvailable.payments
        MaterialDialog.Builder(context)
            .title(R.string.service_finished_pay)
            .items(payments.map { it.name })
            .itemsCallback { _, _, position, _ ->
                PaymentUtil(context, service).launchPayment(payments[position], service?.numericAmounts?.numericTip ?: 0f, service?.id)
                listener(true)
            }
            .negativeText(R.string.dialog_button_cancel)
            .onNegative { _, _ -> listener(false) }
            .show()
    }
}
