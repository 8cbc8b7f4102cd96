/*
 * Covers the detail pane of the trip history screen: amounts and receipt, a trip without currency,
 * drawing the route, rotation, rating and the payment notification. Each test adds trips to the
 * backend stub for a lazily created client. openTrip then opens ServicesHistoryActivity, waits for
 * the list, taps the first row and waits until the receipt block shows, which marks the detail as
 * loaded. The activity holds fragments tagged LIST and DETAIL. The map test reaches the DETAIL
 * fragment directly and hands it a map that records every call.
 */
package com.fenroLix.view.servicesHistory

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import backendstub.Clients
import backendstub.History
import backendstub.Payments
import backendstub.Services
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.firebasemessaging.MyFirebaseMessagingService
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.waitFor
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.firebase.messaging.RemoteMessage
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceDetailTest {

    /**
     * lazy creates the client once per test instance, on first use in setUp.
     */
    private val client by lazy { Clients.add("600444555", "secret", "Ana") }

    @Before
    fun setUp() {
        useBackend()
        storeToken(client.authToken)
    }

    /** My trips with the one trip of the client, opened by a tap on its row. */
    private fun openTrip(controller: ActivityController<ServicesHistoryActivity> =
            Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup()): ServicesHistoryActivity {
        val activity = controller.get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerService)
        // One trip plus the list's footer row gives 2 items.
        waitFor { recycler.adapter!!.itemCount == 2 }
        // Lets pending main-looper work, including layout, run so the first row's view holder
        // exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.findViewById<View>(R.id.linearReceipt)?.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun aTappedTripShowsItsAmountsAndReceipt() {
        val id = History.addTrip(client).get("id").asString
        val activity = openTrip()
        // The expected texts come from the same currency formatter, so locale formatting matches
        // whatever the screen uses.
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", 11.5f), activity.findViewById<TextView>(R.id.amountText).text.toString())
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", 14f), activity.findViewById<TextView>(R.id.totalPayAmount).text.toString())
        assertEquals("3.2km / 12 min", activity.findViewById<TextView>(R.id.timeAndDistance).text.toString())
        activity.findViewById<View>(R.id.buttonReceipt).performClick()
        // The receipt button starts an activity whose data path holds the trip id.
        assertEquals("/service/$id/ticket", shadowOf(activity).nextStartedActivity.data!!.path)
    }

    @Test
    fun aTripWithExtrasButNoCurrencyOpensWithoutThem() {
        History.addTrip(client) { it.remove("currency") }
        // Zero children in the extras block means the screen skipped the extras rather than
        // failing for lack of a currency.
        assertEquals(0, openTrip().findViewById<LinearLayout>(R.id.lyEtras).childCount)
    }

    @Test
    fun theRouteIsDrawnWhenTheMapIsReadyAfterThePositions() {
        History.addTrip(client)
        val activity = openTrip()
        // The map progress hides once positions are loaded, so the onMapReady call below comes
        // after them.
        waitFor { activity.findViewById<View>(R.id.progress_map).visibility == View.GONE }
        // a map that notes what is drawn on it: the positions came before it was ready
        val calls = mutableListOf<String>()
        // A dynamic proxy for any interface. It records each called method's name and answers
        // false, 0 or 0f for primitives, another recording proxy for interface return types, and
        // null otherwise. Nested map objects therefore record their calls too.
        fun fake(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            calls.add(method.name)
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                java.lang.Float.TYPE -> 0f
                Integer.TYPE -> 0
                else -> if (method.returnType.isInterface) fake(method.returnType) else null
            }
        }
        val detail = activity.supportFragmentManager.findFragmentByTag("DETAIL") as ServiceDetailFragment
        // GoogleMap wraps the delegate, so every drawing call lands in calls.
        detail.onMapReady(GoogleMap(fake(IGoogleMapDelegate::class.java) as IGoogleMapDelegate))
        assertTrue(calls.toString(), "addMarker" in calls && "addPolyline" in calls)
    }

    @Test
    fun rotationKeepsOneListAndOneDetail() {
        History.addTrip(client)
        val controller = Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup()
        openTrip(controller)
        controller.recreate()
        // Drains posted fragment work after recreate, before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("LIST", "DETAIL"), controller.get().supportFragmentManager.fragments.map { it.tag })
    }

    @Test
    fun aTripRatedFromItsDetailOpensRated() {
        val id = History.addTrip(client).get("id").asString
        // A fresh activity reads the trip from the stub again. The second open therefore proves
        // the rating was stored, not just shown.
        fun open(): RatingBar = openTrip().findViewById(R.id.ratingBarServiceDetail)
        val stars = open()
        stars.rating = 5f
        // The bar becomes an indicator once the rating has been sent; the stub record must then
        // hold 5.
        waitFor { stars.isIndicator }
        assertEquals(5, Services.byId(id)!!.rate)
        assertTrue(open().isIndicator)
    }

    @Test
    fun aPayNotificationOpensTheDetailAndItsPaymentMethods() {
        Payments.give(client, "2")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // two "pay" notifications, one after the other: the tap opens the latest one's trip
        repeat(2) {
            val id = History.addTrip(client).get("id").asString
            // Both messages carry the new trip's id under id and the pay action.
            service.onMessageReceived(RemoteMessage(bundleOf("gcm.n.e" to "1", "gcm.n.click_action" to "pay", "id" to id, "action" to "pay")))
        }
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // After two messages exactly one notification is shown. Its content PendingIntent is
        // shadowed to read the intent it holds.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent)
        assertTrue(tap.isImmutable)
        // Starts the screen with the exact intent the notification would send.
        val activity = Robolectric.buildActivity(ServicesHistoryActivity::class.java, tap.savedIntent).setup().get()
        // Waits until the payment-method dialog has its items, which arrive from the stub.
        waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.items?.isNotEmpty() == true }
        assertEquals(listOf("Tarjeta"), (ShadowDialog.getLatestDialog() as MaterialDialog).items!!.map { it.toString() })
        assertEquals("S00002", activity.findViewById<TextView>(R.id.servicePermalink).text.toString())
    }
}
