/*
 * Tests the history list fragment on its own: paging on scroll, retrying a failed page, and the
 * pay button's payment-method dialog. openList waits until the adapter holds the expected rows
 * plus one footer, then idles the looper so the rows are laid out. Tests scroll with
 * smoothScrollToPosition and advance the looper so the scroll and its page request run.
 */
package com.fenroLix.view.servicesHistory

import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backendstub.Clients
import backendstub.History
import backendstub.Payments
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The history list. A plain host that keeps the tapped service holds the list here.
 */
@RunWith(RobolectricTestRunner::class)
class ServicesHistoryListTest {

    /**
     * Implementing OnClickServiceHistory is what lets the fragment report taps to its host.
     */
    class Host : AppCompatActivity(), ServicesHistoryFragment.OnClickServiceHistory {
        var tapped: Service? = null
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_services_history)
            // commitNow adds the fragment synchronously, so it exists when onCreate returns.
            supportFragmentManager.beginTransaction().add(R.id.container, ServicesHistoryFragment()).commitNow()
        }
        override fun onClickService(service: Service) { tapped = service }
    }

    private val client by lazy { Clients.add("600333444", "secret", "Ana") }

    @Before
    fun setUp() {
        useBackend()
        storeToken(client.authToken)
    }

    private fun openList(rows: Int): Pair<Host, RecyclerView> {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val recycler = host.findViewById<RecyclerView>(R.id.recyclerService)
        // The footer adds one item, so a page of 10 services waits for 11.
        waitFor { recycler.adapter!!.itemCount == rows + 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return host to recycler
    }

    @Test
    fun listsAPageAndScrollingToItsEndLoadsTheNext() {
        repeat(12) { History.addTrip(client) }
        val (_, recycler) = openList(10)
        // Position 10 is the footer, so the scroll reaches the end of the page and leads to the
        // next request.
        recycler.smoothScrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // 10 + 2 services and the footer: the second page was asked from offset 10.
        waitFor { recycler.adapter!!.itemCount == 13 }
    }

    @Test
    fun aFailedNextPageIsAskedAgainOnTheNextScroll() {
        repeat(12) { History.addTrip(client) }
        val (_, recycler) = openList(10)
        // Storing a bad token makes the next page request fail. The test expects exactly one toast
        // for that failure.
        storeToken("expired")
        recycler.smoothScrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { ShadowToast.shownToastCount() == 1 }
        storeToken(client.authToken)
        // A second scroll to the end must ask for the same page again. With the valid token
        // restored, it yields 12 services plus the footer.
        recycler.smoothScrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        recycler.smoothScrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { recycler.adapter!!.itemCount == 13 }
    }

    @Test
    fun payOnARowListsThePaymentMethods() {
        Payments.give(client, "2")
        History.addTrip(client)
        val (_, recycler) = openList(1)
        // Clicks the pay button inside the row, not the row itself.
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.payServiceHistory).performClick()
        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals(listOf("Tarjeta"), (ShadowDialog.getLatestDialog() as MaterialDialog).items!!.map { it.toString() })
    }
}
