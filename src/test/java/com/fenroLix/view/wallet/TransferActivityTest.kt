/*
 * Drives the transfer screen under Robolectric against the backendstub server. Each test gives a
 * sender 50.0 in agrupation "388" and creates a recipient. It then opens TransferActivity with
 * that agrupation in its intent, fills in the recipient and amount, presses send, and reads the
 * balances back from the backendstub Wallet. One test gets the recipient through the scan-QR round
 * trip and the other types it in. The over-balance case expects the server's error text in a
 * dialog and no debit.
 */
package com.fenroLix.view.wallet

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import backendstub.Backend
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Wallet
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.view.ScanQrActivity
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TransferActivityTest {

    private lateinit var sender: ClientRecord
    private lateinit var recipient: ClientRecord

    @Before
    fun setUp() {
        useBackend()
        sender = Clients.add("600200302", "secret", "Eva")
        recipient = Clients.add("600200303", "secret", "Juan")
        // Stored before any screen opens, so the activity's requests are made as the sender, whose
        // account the checks below expect to be debited.
        storeToken(sender.authToken)
        // 50.0 covers the 20 sent in the first test but falls short of the 80 tried in the second.
        Wallet.addMovement(Wallet.account(sender, "388"), 50.0, "recharge")
    }

    /**
     * Turns the backendstub Wallet's JSON for "388" into the Agrupation the screen reads from its
     * AGRUPATION extra. setup() takes the activity through create, start and resume, so its views
     * exist when this returns.
     */
    private fun openTransfer(): TransferActivity {
        val agrupation = Backend.gson.fromJson(Wallet.agrupation("388"), Agrupation::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), TransferActivity::class.java).putExtra("AGRUPATION", agrupation)
        return Robolectric.buildActivity(TransferActivity::class.java, intent).setup().get()
    }

    @Test
    fun transferToTheScannedClientMovesTheCredit() {
        val activity = openTransfer()
        activity.findViewById<TextView>(R.id.buttonScanQr).performClick()
        // Pressing scan must start ScanQrActivity for a result; the shadow records that intent so
        // the test can answer it.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanQrActivity::class.java.name, scan.intent.component!!.className)
        // Answers the way the scanner would: RESULT_OK with the recipient's permalink under
        // QRTEXT, which the screen must take as the recipient.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("QRTEXT", recipient.permalink))
        activity.findViewById<EditText>(R.id.editTransferAmount).setText("20")

        activity.findViewById<TextView>(R.id.buttonSendTransfer).performClick()

        // The screen finishes once the transfer succeeds, so waitFor polls for that before the
        // balances are read.
        waitFor { activity.isFinishing }
        // 20 moved: the sender goes from 50 to 30 and the recipient from 0 to 20, with exactly one
        // movement whose amount reads "20.00", with two decimals.
        assertEquals(30.0, Wallet.account(sender, "388").balance, 0.001)
        assertEquals(20.0, Wallet.account(recipient, "388").balance, 0.001)
        assertEquals("20.00", Wallet.account(recipient, "388").movements.single().amount)
    }

    @Test
    fun transferAboveTheBalanceShowsTheServersError() {
        val activity = openTransfer()
        // Here the recipient's permalink is typed in directly instead of coming from a scan.
        activity.findViewById<EditText>(R.id.editTransferRecipient).setText(recipient.permalink)
        activity.findViewById<EditText>(R.id.editTransferAmount).setText("80")

        activity.findViewById<TextView>(R.id.buttonSendTransfer).performClick()

        // 80 is more than the sender's 50. The dialog must show the error text the server replied
        // with, and the balance below shows that nothing was debited.
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Saldo insuficiente", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        assertEquals(50.0, Wallet.account(sender, "388").balance, 0.001)
    }
}
