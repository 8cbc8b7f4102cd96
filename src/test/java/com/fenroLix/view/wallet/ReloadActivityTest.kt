/*
 * Tests the wallet reload screen: refusing a low amount, a declined recharge, and rotation with
 * the payment-method list. setUp gives a client a wallet account with a 30.0 recharge movement, so
 * balance checks start from 30. openReload loads the configuration into FenrolixApplication and
 * starts ReloadActivity for the account. It then waits for the three payment methods, selects one
 * by type through the spinner, and returns the activity with its WalletViewModel. Any change to
 * Configuration.json must happen before openReload, since the configuration is parsed there.
 */
package com.fenroLix.view.wallet

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.lifecycle.ViewModelProvider
import backendstub.Account
import backendstub.Backend
import backendstub.Clients
import backendstub.Configuration
import backendstub.Wallet
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.Job

@RunWith(RobolectricTestRunner::class)
class ReloadActivityTest {

    private lateinit var account: Account
    private lateinit var controller: ActivityController<ReloadActivity>

    @Before
    fun setUp() {
        useBackend()
        val client = Clients.add("600200301", "secret", "Luis")
        storeToken(client.authToken)
        account = Wallet.account(client, "388")
        Wallet.addMovement(account, 30.0, "recharge")
    }

    /** The configuration the app loads at start (wallet_config: minimum, maximum, step). */
    private fun loadConfiguration() {
        // Parses the stub's current json, so edits made earlier in a test are what the screen
        // sees.
        FenrolixApplication.configurationApp = Backend.gson.fromJson(Configuration.json, ConfigurationApp::class.java)
    }

    private fun openReload(methodType: String): Pair<ReloadActivity, WalletViewModel> {
        loadConfiguration()
        // Same id as the account created in setUp.
        val intent = Intent(RuntimeEnvironment.getApplication(), ReloadActivity::class.java).putExtra("ID_AGRUPACION", "388")
        controller = Robolectric.buildActivity(ReloadActivity::class.java, intent).setup()
        val activity = controller.get()
        // ViewModelProvider returns the activity's existing WalletViewModel, the one the screen
        // uses.
        val modelView = ViewModelProvider(activity).get(WalletViewModel::class.java)
        val spinner = activity.findViewById<Spinner>(R.id.spinnerReloadMethod)
        waitFor { spinner.adapter.count == 3 }
        // The spinner position is found from the view model's payment list, so it matches the
        // order shown.
        spinner.setSelection(modelView.payment.indexOfFirst { it.type == methodType })
        waitFor { modelView.selectedPayment.value?.type == methodType }
        return activity to modelView
    }

    @Test
    fun amountBelowTheMinimumIsRefused() {
        Configuration.json.getAsJsonObject("wallet_config").remove("minimum_amount")
        val (activity, _) = openReload("webview")
        val button = activity.findViewById<Button>(R.id.buttonReload)

        // With minimum_amount removed from wallet_config, a progress of 2 must still leave the
        // button disabled and start no activity.
        activity.findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress = 2
        button.performClick()

        assertFalse(button.isEnabled)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun declinedRechargeLeavesTheBalance() {
        val (activity, modelView) = openReload("tokenized")
        activity.findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress = 20

        activity.findViewById<Button>(R.id.buttonReload).performClick()

        // The recharge of 20 reaches the stub but is declined. The balance stays at 30.0, and the
        // screen stays open with the button shown.
        waitFor { modelView.paymentOk.value == false }
        assertEquals(20, Wallet.recharges.single().amount)
        assertEquals(30.0, account.balance, 0.001)
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.buttonReload).visibility)
        assertTrue(!activity.isFinishing)

        // the shown button takes a second try
        activity.findViewById<Button>(R.id.buttonReload).performClick()
        waitFor { Wallet.recharges.size == 2 }
    }

    @Test
    fun rotationKeepsEachPaymentMethodOnce() {
        val (_, modelView) = openReload("tokenized")

        val activity = controller.recreate().get()

        // the recreated screen's request has answered
        waitFor { ReflectionHelpers.getField<Job>(modelView, "parentJob").children.none() }
        // Lets answers posted to the main thread reach the spinner before it is counted.
        shadowOf(Looper.getMainLooper()).idle()
        // A count of three means the reloaded methods replaced the list rather than being appended
        // to it.
        assertEquals(3, activity.findViewById<Spinner>(R.id.spinnerReloadMethod).adapter.count)
    }
}
