/*
 * Tests of the card payment screen for service "77", checked against Payments and Billing from
 * backendstub. cardScreen loads the service's available payments through ServiceRepository and
 * launches the redsys one with PaymentUtil from a plain host activity. It then builds
 * CardDataActivity from the intent that launch started. Tests fill the card fields and check the
 * paid flag, recorded orders, toasts and field errors.
 */
package com.fenroLix.view.redsys

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backendstub.Billing
import backendstub.Clients
import backendstub.Payments
import com.fenroLix.R
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Service
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.StatusService
import com.fenroLix.waitFor
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardDataActivityTest {

    /**
     * Tip 1.5 plus 12.5 without tip totals 14, which is what approvedCardPaysTheService looks for
     * in the total text.
     */
    private val service = Service(null, "77", StatusService.STATUS_FINISHED, null, null, null, null, null, timeAndDistances = null, isUvrToCallTaxi = false,
        maxCallTime = null, traveler = null, address = null, destination = null, fare = null, currency = "EUR",
        numericAmounts = NumericAmount(numericTip = 1.5f, numericTtotalAmountWithoutTip = 12.5f))

    @Before
    fun setUp() {
        useBackend()
        val client = Clients.add("600333444", "secret", "Ana")
        storeToken(client.authToken)
        Payments.give(client, "2")
    }

    /** The service's card method from GET /payments/available, launched as the finished-service screen does. */
    private fun cardScreen(): CardDataActivity {
        var available: PaymentsAvailable? = null
        // observeForever needs no lifecycle owner. available stays null until the response carries
        // data.
        ServiceRepository().getPaymentsAvailable("77").observeForever { available = it.data }
        waitFor { available != null }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Passes the tip of 1.5f and the service id, as the finished-service screen does.
        PaymentUtil(host, service).launchPayment(available!!.payments.first { it.className == "redsys" }, 1.5f, service.id)
        return Robolectric.buildActivity(CardDataActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun pay(activity: CardDataActivity, number: String, expiry: String) {
        activity.findViewById<EditText>(R.id.editCardNumber).setText(number)
        activity.findViewById<EditText>(R.id.editCardExpiry).setText(expiry)
        activity.findViewById<EditText>(R.id.editCardCvv).setText("123")
        activity.findViewById<View>(R.id.buttonCardPay).performClick()
    }

    /**
     * Returns the TextInputLayout's error text, or null when it has none.
     */
    private fun error(activity: Activity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun approvedCardPaysTheService() {
        // Called before paying. Without it, as in the next test, the same card is declined.
        Billing.approveCards()
        val activity = cardScreen()
        assertTrue(activity.findViewById<TextView>(R.id.textTotalCard).text.contains("14"))
        pay(activity, "4548812049400004", "12/30")
        waitFor { activity.isFinishing }
        assertEquals(true, Payments.servicePaid["77"])
        assertEquals(activity.getString(R.string.card_payment_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun declinedPaymentLeavesTheServiceUnpaid() {
        val activity = cardScreen()
        pay(activity, "4548812049400004", "12/30")
        // Waits for both the unpaid flag and the pay button enabled again, so the screen has
        // finished handling the reply.
        waitFor { Payments.servicePaid["77"] == false && activity.findViewById<View>(R.id.buttonCardPay).isEnabled }
        assertEquals(activity.getString(R.string.card_payment_declined), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun cardNumberFailingTheCheckIsNotSent() {
        val activity = cardScreen()
        // Differs from the accepted number only in its last digit. It is rejected on the number
        // field and no order is created.
        pay(activity, "4548812049400005", "12/30")
        assertEquals(activity.getString(R.string.card_number_invalid), error(activity, R.id.layoutCardNumber))
        assertTrue(Payments.orders.isEmpty())
    }

    @Test
    fun expiredCardIsNotSent() {
        val activity = cardScreen()
        // An expiry that has already passed is rejected on the expiry field before any order is
        // sent.
        pay(activity, "4548812049400004", "01/20")
        assertEquals(activity.getString(R.string.card_expired), error(activity, R.id.layoutCardExpiry))
        assertTrue(Payments.orders.isEmpty())
    }
}
