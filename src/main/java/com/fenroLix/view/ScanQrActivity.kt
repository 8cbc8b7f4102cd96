/*
 * Scans with the back camera through a QR reader view and returns the first non-empty decoded text
 * to the caller as extra "QRTEXT" with RESULT_OK. It vibrates briefly and then finishes. The
 * camera starts in onResume and stops in onPause, so it runs only while the screen is in front.
 */
package com.fenroLix.view

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction

class ScanQrActivity : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr)
        init()
    }

    private fun init() {
        findViewById<QRCodeReaderView>(R.id.qr_code_view).setOnQRCodeReadListener(this@ScanQrActivity)
        findViewById<QRCodeReaderView>(R.id.qr_code_view).setQRDecodingEnabled(true)
        // Autofocus retries every 2000 ms and the torch is on, to help reads in poor light.
        findViewById<QRCodeReaderView>(R.id.qr_code_view).setAutofocusInterval(2000L)
        findViewById<QRCodeReaderView>(R.id.qr_code_view).setTorchEnabled(true)
        findViewById<QRCodeReaderView>(R.id.qr_code_view).setBackCamera()
    }

    override fun onQRCodeRead(text: String?, points: Array<PointF>?) {
        // Null or empty reads are ignored and scanning goes on.
        if (text != null && text.isNotEmpty() ){
            // A 100 ms vibration confirms the read before the screen closes.
            UtilsFunction.vibrate(this@ScanQrActivity, 100L)
            val resultIntent = Intent()
            resultIntent.putExtra("QRTEXT", text)
            setResult(Activity.RESULT_OK, resultIntent)
            // Finishing right after setResult delivers the text to the caller's activity result.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<QRCodeReaderView>(R.id.qr_code_view).startCamera()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here frees the camera whenever the screen leaves the foreground.
        findViewById<QRCodeReaderView>(R.id.qr_code_view).stopCamera()
    }

}
