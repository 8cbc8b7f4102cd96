/*
 * Validates the amount and recipient, sends the transfer through WalletViewModel and reports the
 * result; the recipient field is typed or filled from ScanQrActivity's "QRTEXT" result. While a
 * request runs, a progress bar replaces the send button, and every result restores it: success
 * shows a toast and closes, failure shows an alert and stays.
 */
package com.fenroLix.view.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.ScanQrActivity

/**
 * Sends wallet credit of the agrupation in the "AGRUPATION" extra to another user. The recipient
 * is the user's permalink, typed or read from the QR code that ViewQrActivity shows.
 */
class TransferActivity : AppCompatActivity() {

    private lateinit var modelView: WalletViewModel
    /**
     * Read once from the "AGRUPATION" extra; it is null when the extra is missing, which leaves
     * the title empty.
     */
    private var agrupation: Agrupation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer)
        modelView = ViewModelProvider(this).get(WalletViewModel::class.java)
        agrupation = intent.getParcelableExtra("AGRUPATION")

        initToolbar()
        findViewById<TextView>(R.id.textTransferAgrupation).text = agrupation?.name ?: ""

        findViewById<Button>(R.id.buttonScanQr).setOnClickListener {
            // SCAN_QR ties the scanner's result to onActivityResult.
            startActivityForResult(Intent(this, ScanQrActivity::class.java), SCAN_QR)
        }
        findViewById<Button>(R.id.buttonSendTransfer).setOnClickListener {
            sendTransfer()
        }
    }

    private fun sendTransfer() {
        val amount = findViewById<EditText>(R.id.editTransferAmount)
        val recipient = findViewById<EditText>(R.id.editTransferRecipient)
        // Checks run in order and stop at the first blank field, so only one error shows at a
        // time; whitespace-only text counts as blank.
        if (amount.text.isBlank()) {
            amount.error = getString(R.string.transfer_field_required)
            return
        }
        if (recipient.text.isBlank()) {
            recipient.error = getString(R.string.transfer_field_required)
            return
        }
        // Without an agrupation id nothing is sent and no message is shown.
        val agrupationId = agrupation?.id ?: return

        findViewById<Button>(R.id.buttonSendTransfer).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressTransfer).visibility = View.VISIBLE
        // The amount goes as typed and the recipient trimmed; the alert shows the model's error
        // message or, failing that, the generic connection failure text.
        modelView.sendTransfer(agrupationId, amount.text.toString(), recipient.text.toString().trim()).observe(this) { result ->
            findViewById<Button>(R.id.buttonSendTransfer).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressTransfer).visibility = View.GONE
            if (result.status == Resource.Status.SUCCESS) {
                // The server's message is preferred over the local transfer_done text.
                Toast.makeText(applicationContext, result.data?.message ?: getString(R.string.transfer_done), Toast.LENGTH_SHORT).show()
                finish()
            } else {
                UtilsFunction.showDialogAlert(this, getString(R.string.message_todriver_title),
                    result.error?.message ?: getString(R.string.failed_conexion))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled scan leaves the recipient as it was.
        if (requestCode == SCAN_QR && resultCode == Activity.RESULT_OK) {
            findViewById<EditText>(R.id.editTransferRecipient).setText(data?.getStringExtra("QRTEXT"))
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarTransfer))
        supportActionBar?.setTitle(R.string.transfer_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val SCAN_QR = 700
    }
}
