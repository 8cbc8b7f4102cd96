/*
 * Tests of the scheduled reservations screen. Each test adds reservations with
 * History.addScheduled, opens ScheduleServicesActivity and waits for the list's adapter. The
 * adapter always holds one item more than there are reservations: 2 for one, 3 for two, 1 after a
 * cancel. Clicks on a row's cancel button lead through dialogs to a status change on the backend's
 * Services.
 */
package com.fenroLix.view.scheduleservices

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backendstub.Clients
import backendstub.History
import backendstub.Services
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.StatusService
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScheduleServicesTest {

    /**
     * lazy delays Clients.add until storeToken first reads client in setUp, after useBackend has
     * run.
     */
    private val client by lazy { Clients.add("600222333", "secret", "Ana") }

    @Before
    fun setUp() {
        useBackend()
        storeToken(client.authToken)
    }

    /** Opens the reservations and returns the first row once the list has arrived. */
    private fun firstRow(): Pair<ScheduleServicesActivity, View> {
        val activity = Robolectric.buildActivity(ScheduleServicesActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerService)
        // 2 items means the single reservation has arrived, plus the extra item.
        waitFor { recycler.adapter!!.itemCount == 2 }
        // Lets work posted to the main looper run, so a view holder exists at position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity to recycler.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun reservationIsListedAndOpensItsDetail() {
        History.addScheduled(client)
        val (activity, row) = firstRow()
        assertEquals("Aeropuerto T4", row.findViewById<TextView>(R.id.destinationServiceSchedule).text.toString())
        row.performClick()
        // Runs the work the click posted before the detail views are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Portal 2", activity.findViewById<TextView>(R.id.messageToDriver).text.toString())
        assertEquals("S00001", activity.findViewById<TextView>(R.id.servicePermalinkSchedule).text.toString())
    }

    @Test
    fun theListIsShownOnceAfterRotationAndEachReservationOnceWhenShownAgain() {
        History.addScheduled(client)
        val controller = Robolectric.buildActivity(ScheduleServicesActivity::class.java).setup()
        // recreate goes through a configuration change such as a rotation.
        controller.recreate()
        val manager = controller.get().supportFragmentManager
        // Exactly one list fragment after recreation.
        assertEquals(1, manager.fragments.count { it is ScheduleServicesFragment })
        val recycler = controller.get().findViewById<RecyclerView>(R.id.recyclerService)
        waitFor { recycler.adapter!!.itemCount == 2 }
        // a second reservation, then the list's view made again, as when coming back to it: the
        // reservations are asked for again
        History.addScheduled(client)
        // Detaching and attaching the fragment tagged "LIST" destroys and recreates its view,
        // which asks the backend again.
        manager.beginTransaction().detach(manager.findFragmentByTag("LIST")!!).commitNow()
        manager.beginTransaction().attach(manager.findFragmentByTag("LIST")!!).commitNow()
        val again = controller.get().findViewById<RecyclerView>(R.id.recyclerService)
        waitFor { again.adapter!!.itemCount > 2 }
        // 3 items for two reservations means each is shown once, not appended on top of the
        // earlier list.
        assertEquals(3, again.adapter!!.itemCount)
    }

    @Test
    fun cancelWarnsOfThePenaltyThenAsksAndCancels() {
        // The id is read from the JSON addScheduled returns, to look the service up after the
        // cancel.
        val id = History.addScheduled(client).get("id").asString
        val (activity, row) = firstRow()
        row.findViewById<View>(R.id.cancelServiceSchedule).performClick()
        val warning = latestDialog()
        // The warning shows the penalty amount with its currency.
        assertTrue(warning.contentView!!.text.contains("3.50 EUR"))
        warning.getActionButton(DialogAction.POSITIVE).performClick()
        val question = latestDialog()
        assertEquals(activity.getString(R.string.schedule_service_question_delete), question.contentView!!.text.toString())
        question.getActionButton(DialogAction.POSITIVE).performClick()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerService)
        // Only the extra item remains once the reservation is cancelled.
        waitFor { recycler.adapter!!.itemCount == 1 }
        assertEquals(StatusService.STATUS_CANCELLED, Services.byId(id)!!.status)
    }

    @Test
    fun zeroPenaltyGoesStraightToTheQuestion() {
        // The penalty amount is set to the string "0". With no penalty, no warning dialog is shown
        // first.
        History.addScheduled(client) { it.getAsJsonObject("cancellation_penalty").addProperty("amount", "0") }
        val (activity, row) = firstRow()
        row.findViewById<View>(R.id.cancelServiceSchedule).performClick()
        assertEquals(activity.getString(R.string.schedule_service_question_delete), latestDialog().contentView!!.text.toString())
    }
}
