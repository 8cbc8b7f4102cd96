package com.fenroLix.view.servicesHistory

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backendstub.Clients
import backendstub.History
import backendstub.Payments
import backendstub.Services
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceDetailTest {

    private val client by lazy { Clients.add("600444555", "secret", "Ana") }

    @Before
    fun setUp() {
        useBackend()
        storeToken(client.authToken)
    }

    @Test
    fun aTappedTripShowsItsAmountsAndReceipt() {
        val id = History.addTrip(client).get("id").asString
        val activity = Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerService)
        waitFor { recycler.adapter!!.itemCount == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.findViewById<View>(R.id.linearReceipt)?.visibility == View.VISIBLE }
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", 11.5f), activity.findViewById<TextView>(R.id.amountText).text.toString())
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", 14f), activity.findViewById<TextView>(R.id.totalPayAmount).text.toString())
        assertEquals("3.2km / 12 min", activity.findViewById<TextView>(R.id.timeAndDistance).text.toString())
        activity.findViewById<View>(R.id.buttonReceipt).performClick()
        assertEquals("/service/$id/ticket", shadowOf(activity).nextStartedActivity.data!!.path)
    }

    @Test
    fun aTripRatedFromItsDetailOpensRated() {
        val id = History.addTrip(client).get("id").asString
        fun open(): RatingBar {
            val activity = Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup().get()
            val recycler = activity.findViewById<RecyclerView>(R.id.recyclerService)
            waitFor { recycler.adapter!!.itemCount == 2 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            waitFor { activity.findViewById<View>(R.id.linearReceipt)?.visibility == View.VISIBLE }
            return activity.findViewById(R.id.ratingBarServiceDetail)
        }
        val stars = open()
        stars.rating = 5f
        waitFor { stars.isIndicator }
        assertEquals(5, Services.byId(id)!!.rate)
        assertTrue(open().isIndicator)
    }

    @Test
    fun aPayNotificationOpensTheDetailAndItsPaymentMethods() {
        Payments.give(client, "2")
        val id = History.addTrip(client).get("id").asString
        val intent = Intent(RuntimeEnvironment.getApplication(), ServicesHistoryActivity::class.java)
                .putExtra("id", id).putExtra("action", "pay")
        val activity = Robolectric.buildActivity(ServicesHistoryActivity::class.java, intent).setup().get()
        waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.items?.isNotEmpty() == true }
        assertEquals(listOf("Tarjeta"), (ShadowDialog.getLatestDialog() as MaterialDialog).items!!.map { it.toString() })
        assertEquals("S00001", activity.findViewById<TextView>(R.id.servicePermalink).text.toString())
    }
}
