package com.fenroLix.view.wallet

import android.Manifest
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backendstub.Account
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Wallet
import com.fenroLix.R
import com.fenroLix.datamodel.Movement
import com.fenroLix.getDataBase
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        onDbThread { getDataBase().clearAllTables() }
        client = Clients.add("600200300", "secret", "Ana")
        storeToken(client.authToken)
        account = Wallet.account(client, "388")
        val now = Instant.now()
        for (minutes in 25 downTo 1) Wallet.addMovement(account, 10.0, "recharge", at = now.minusSeconds(60L * minutes))
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun <T> onDbThread(block: () -> T): T {
        var result: T? = null
        Thread { result = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** Runs each step of a coroutine on a worker thread before dispatch returns: the main thread moves on last, as on a busy device. */
    private val eager = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = Thread(block).apply { start() }.join()
    }

    /** Opens the wallet and hands its view-model the position the fused location client would give. */
    private fun openWallet(): Pair<WalletActivity, WalletViewModel> {
        val activity = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        val modelView = ViewModelProvider(activity).get(WalletViewModel::class.java)
        WalletViewModel::class.java.getDeclaredField("scope").apply { isAccessible = true }.set(modelView, CoroutineScope(eager))
        modelView.initLocation(Location("fused").apply { latitude = 40.4168; longitude = -3.7038 })
        waitFor { shownMovements(activity) == Wallet.PAGE }
        return activity to modelView
    }

    private fun shownMovements(activity: WalletActivity) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0

    @Test
    fun balanceAndNewestMovementsShowAndAreCached() {
        val (activity, modelView) = openWallet()

        val spinner = activity.findViewById<Spinner>(R.id.spinnerBalance)
        assertEquals(2, spinner.adapter.count)
        assertEquals(UtilsFunction.getStringFormattedNoCurrencySmbol("EUR", 250f),
            spinner.selectedView.findViewById<TextView>(R.id.textBalance).text.toString())
        assertEquals(account.movements.last().id, modelView.movementArray.first().id)
        val cached: List<Movement> = onDbThread { getDataBase().walletMovementsrDao().getAllMovement(0, account.id) }
        assertEquals(modelView.movementArray.map { it.id }, cached.map { it.id })
    }

    @Test
    fun anotherAgrupationShowsItsOwnMovements() {
        val (activity, modelView) = openWallet()
        val other = Wallet.addMovement(Wallet.account(client, "389"), 5.0, "recharge", at = Instant.now().minusSeconds(60))

        activity.findViewById<Spinner>(R.id.spinnerBalance).setSelection(1)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor { modelView.movementArray.map { it.id } == listOf(other.id) }
    }

    @Test
    fun pullingAsksForNewerMovementsOnly() {
        val (activity, modelView) = openWallet()
        val newer = Wallet.addMovement(account, -7.5, "service")

        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresh, "mListener").onRefresh()

        waitFor { shownMovements(activity) == Wallet.PAGE + 1 }
        assertEquals(newer.id, modelView.movementArray.first().id)
    }

    @Test
    fun helpListsTheMovementTypes() {
        val (activity, _) = openWallet()

        activity.findViewById<View>(R.id.buttonHelp).performClick()

        waitFor {
            val help = activity.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
            help?.view?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 4
        }
    }

    @Test
    fun olderPageAppendsTheRemainingMovementsOnce() {
        val (activity, modelView) = openWallet()

        modelView.getOlderMovement()

        waitFor { shownMovements(activity) == 25 }
        assertEquals(account.movements.reversed().map { it.id }, modelView.movementArray.map { it.id })
    }
}
