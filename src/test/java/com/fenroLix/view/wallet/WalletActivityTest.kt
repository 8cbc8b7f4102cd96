/*
 * Exercises WalletActivity and WalletPlusActivity under Robolectric against the backendstub
 * server, for a client with 25 recharges of 10.0 in agrupation "388". Screens are opened through
 * openWallet, which swaps the WalletViewModel's private scope for one on the eager dispatcher,
 * hands it a fixed position and waits until exactly one page of movements shows. Tests then drive
 * the balance spinner, pull-to-refresh, the help dialog, older pages (by call or by scroll),
 * recreation and promo paging. They check the shown list, the view-model's movementArray and the
 * movements cached in the local database. The last test binds row adapters directly, with no
 * activity.
 */
package com.fenroLix.view.wallet

import android.Manifest
import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backendstub.Account
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.PromoRecord
import backendstub.Promos
import backendstub.Wallet
import com.fenroLix.R
import com.fenroLix.datamodel.MetaType
import com.fenroLix.datamodel.Movement
import com.fenroLix.getDataBase
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.HelpItemAdapter
import com.fenroLix.view.adapter.MovementAdapter
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    private lateinit var client: ClientRecord
    private lateinit var account: Account

    @Before
    fun setUp() {
        useBackend()
        // Empties the local database so movements cached by an earlier test cannot show. It runs
        // off the main thread because Room's clearAllTables and its default queries reject the
        // main thread.
        onDbThread { getDataBase().clearAllTables() }
        client = Clients.add("600200300", "secret", "Ana")
        storeToken(client.authToken)
        account = Wallet.account(client, "388")
        val now = Instant.now()
        // One recharge a minute, from 25 minutes ago up to 1 minute ago. The newest is therefore
        // last in account.movements and the balance is 25 × 10.0 = 250.
        for (minutes in 25 downTo 1) Wallet.addMovement(account, 10.0, "recharge", at = now.minusSeconds(60L * minutes))
        // Granted up front so the screens do not stop at a permission request; the position itself
        // is supplied by openWallet.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Runs block on a new thread and joins it. The join makes the thread's write to result visible
     * here before it is returned.
     */
    private fun <T> onDbThread(block: () -> T): T {
        var result: T? = null
        Thread { result = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Runs each step of a coroutine on a worker thread before dispatch returns: the main thread moves on last, as on a busy device. */
    private val eager = object : CoroutineDispatcher() {
        // Joining blocks the caller until the step has run, and the default isDispatchNeeded
        // returns true, so every resumption of a coroutine in this scope passes through here.
        override fun dispatch(context: CoroutineContext, block: Runnable) = Thread(block).apply { start() }.join()
    }

    /**
     * Reassigned by every openWallet call, so recreate() acts on the screen opened last.
     */
    private lateinit var controller: ActivityController<out AppCompatActivity>

    /**
     * WalletActivity lists its movements in R.id.recyclerView, while WalletPlusActivity uses
     * R.id.list_movements.
     */
    private fun openWallet() = openWallet(WalletActivity::class.java, R.id.recyclerView)

    /** Opens a wallet screen and hands its view-model the position the fused location client would give. */
    private fun <A : AppCompatActivity> openWallet(type: Class<A>, listId: Int): Pair<A, WalletViewModel> {
        val built = Robolectric.buildActivity(type).setup()
        controller = built
        val activity = built.get()
        // ViewModelProvider(activity) uses the activity's own ViewModelStore, so this is the
        // instance the screen works with.
        val modelView = ViewModelProvider(activity).get(WalletViewModel::class.java)
        // Reflection replaces the private scope with one on eager. This happens before
        // initLocation, so the work the position sets off runs in the new scope.
        WalletViewModel::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(modelView, CoroutineScope(eager))
        // A fixed position handed straight to the view-model, so no location service is involved.
        modelView.initLocation(Location("fused").apply { latitude = 40.4168; longitude = -3.7038 })
        // Opening counts as done when the list shows exactly Wallet.PAGE rows, that is, one page.
        waitFor { shownMovements(activity, listId) == Wallet.PAGE }
        return activity to modelView
    }

    /**
     * The row count the list's adapter reports, or 0 while no adapter is set yet.
     */
    private fun shownMovements(activity: Activity, listId: Int = R.id.recyclerView) =
        activity.findViewById<RecyclerView>(listId).adapter?.itemCount ?: 0

    /** Lays the list out at its last row, shorter than its rows, and tells its listeners that scrolling stopped there. */
    private fun scrollToEnd(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // Measuring and laying out at 480×400 makes the list place rows around the scrolled-to
        // position, so its layout manager can tell listeners that the last item is visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 400)
        // mScrollListeners is RecyclerView's private listener list. It is copied before the loop
        // so a listener that adds or removes listeners during the call cannot disturb the
        // iteration.
        ReflectionHelpers.getField<List<RecyclerView.OnScrollListener>>(list, "mScrollListeners").toList()
            .forEach { it.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE) }
    }

    /**
     * The resource id the ImageView's drawable was created from, read through Robolectric's
     * shadow; null when no drawable is set.
     */
    private fun iconOf(image: ImageView) = image.drawable?.let { shadowOf(it).createdFromResId }

    @Test
    fun balanceAndNewestMovementsShowAndAreCached() {
        val (activity, modelView) = openWallet()

        val spinner = activity.findViewById<Spinner>(R.id.spinnerBalance)
        assertEquals(2, spinner.adapter.count)
        // The selected entry must show the 250 balance, formatted the way the app formats EUR
        // amounts without a currency symbol.
        assertEquals(UtilsFunction.getStringFormattedNoCurrencySmbol("EUR", 250f),
            spinner.selectedView.findViewById<TextView>(R.id.textBalance).text.toString())
        // The view-model's first movement is the newest one, which is the last in
        // account.movements.
        assertEquals(account.movements.last().id, modelView.movementArray.first().id)
        // The cache is read on a worker thread. Its ids must equal the shown page's ids, in the
        // same order.
        val cached: List<Movement> = onDbThread { getDataBase().walletMovementsrDao().getAllMovement(0, account.id) }
        assertEquals(modelView.movementArray.map { it.id }, cached.map { it.id })
    }

    @Test
    fun anotherAgrupationShowsItsOwnMovements() {
        val (activity, modelView) = openWallet()
        // Added after the screen opened, so it can only appear through the load that selecting the
        // second spinner entry triggers.
        val other = Wallet.addMovement(Wallet.account(client, "389"), 5.0, "recharge", at = Instant.now().minusSeconds(60))

        activity.findViewById<Spinner>(R.id.spinnerBalance).setSelection(1)

        // Runs the main looper's tasks due within 100 ms, letting the spinner's posted selection
        // callback fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The list must then hold only that one movement: the "388" page is replaced, not appended
        // to.
        waitFor { modelView.movementArray.map { it.id } == listOf(other.id) }
    }

    @Test
    fun pullingAsksForNewerMovementsOnly() {
        val (activity, modelView) = openWallet()
        // A movement newer than anything on the first page.
        val newer = Wallet.addMovement(account, -7.5, "service")

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // Calls the refresh listener the activity registered, just as a pull gesture would,
        // without simulating the gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()

        // Exactly one row more than a page: only the new movement is added, at the top, and the
        // rows already shown are not fetched again.
        waitFor { shownMovements(activity) == Wallet.PAGE + 1 }
        assertEquals(newer.id, modelView.movementArray.first().id)
    }

    @Test
    fun helpListsTheMovementTypes() {
        val (activity, _) = openWallet()

        activity.findViewById<View>(R.id.buttonHelp).performClick()

        waitFor {
            // The help dialog is found by its "dialog" tag, and it is ready once its list shows 4
            // entries.
            val help = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
            help?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 4
        }
    }

    @Test
    fun olderPageAppendsTheRemainingMovementsOnce() {
        val (activity, modelView) = openWallet()

        // Asks for the older page on the view-model directly rather than through scrolling.
        modelView.getOlderMovement()

        waitFor { shownMovements(activity) == 25 }
        // After the second page all 25 movements appear exactly once, newest first, which is
        // account.movements reversed.
        assertEquals(account.movements.reversed().map { it.id }, modelView.movementArray.map { it.id })
    }

    @Test
    fun scrollingToTheEndLoadsTheOlderMovements() {
        val (activity, _) = openWallet()
        // The same older-page load, this time through the list's scroll listener: first on
        // WalletActivity, then on WalletPlusActivity, which also replaces controller.
        scrollToEnd(activity.findViewById(R.id.recyclerView))
        waitFor { shownMovements(activity) == 25 }

        val (plus, _) = openWallet(WalletPlusActivity::class.java, R.id.list_movements)
        scrollToEnd(plus.findViewById(R.id.list_movements))
        waitFor { shownMovements(plus, R.id.list_movements) == 25 }
    }

    @Test
    fun rotationKeepsEachAgrupationOnce() {
        openWallet()

        // recreate() destroys the activity and builds a new one, as a configuration change would.
        // The rebuilt spinner must not hold any agrupation twice.
        val activity = controller.recreate().get()

        // Waits until the most recent dialog has been dismissed, which marks the end of the
        // rebuilt screen's loading.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(2, activity.findViewById<Spinner>(R.id.spinnerBalance).adapter.count)
    }

    @Test
    fun aFailedPromoPageLetsTheNextScrollAskAgain() {
        // 12 promos for the client. The list first shows 11, so the next page still has one to
        // bring.
        repeat(12) { Promos.all.add(PromoRecord(Promos.nextId(), client, "promo $it", 10, "", "", listOf("1"), null)) }
        // Opened directly, without openWallet's scope swap or position.
        val wallet = Robolectric.buildActivity(WalletPlusActivity::class.java).setup().get()
        val promos = wallet.findViewById<RecyclerView>(R.id.list_promos)
        waitFor { promos.adapter!!.itemCount == 11 }

        // The server rejects this token, so the next page request fails and its "Invalid token"
        // error shows as a toast.
        storeToken("expired")
        scrollToEnd(promos)
        waitFor { ShadowToast.getTextOfLatestToast() == "Invalid token" }
        // With a valid token again, the second scroll must ask once more. The failed request must
        // not have left the page marked as loaded or a load still pending.
        storeToken(client.authToken)
        scrollToEnd(promos)

        // The count reaches 13 only if the retried page arrived.
        waitFor { promos.adapter!!.itemCount == 13 }
    }

    @Test
    fun recycledRowsDropTheFormerIcon() {
        // A themed context so the row layouts can resolve the app's theme attributes when they
        // inflate.
        val parent = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        parent.layoutManager = LinearLayoutManager(parent.context)
        val withIcon = MetaType("recharge", "Recarga", "http://127.0.0.1:9/icon.png")
        val movements = MovementAdapter(arrayListOf(
            Movement("1", timestamp = "2026-12-01T10:00:00Z", metaType = withIcon),
            Movement("2", timestamp = "2026-12-01T11:00:00Z", metaType = MetaType("service", "Viaje", ""))))
        val row = movements.createViewHolder(parent, 0)
        // The same holder is bound to the first movement and then reused for the second, as a
        // recycled row would be.
        movements.bindViewHolder(row, 0)
        movements.bindViewHolder(row, 1)
        // The second movement's type has an empty icon, so after the rebinding the row must show
        // ic_movement_money and not whatever the first binding left.
        assertEquals(R.drawable.ic_movement_money, iconOf(row.itemView.findViewById(R.id.imgMovement)))

        // HelpItemAdapter gets the same check, this time with a null icon in place of an empty
        // one.
        val help = HelpItemAdapter(arrayListOf(withIcon, MetaType("service", "Viaje", null)))
        val helpRow = help.createViewHolder(parent, 0)
        help.bindViewHolder(helpRow, 0)
        help.bindViewHolder(helpRow, 1)
        assertEquals(R.drawable.ic_movement_money, iconOf(helpRow.itemView.findViewById(R.id.imageHelpMovement)))
    }
}
