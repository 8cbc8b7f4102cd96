/*
 * Shows the stored client's permalink both as text and as a QR image, with an intro message chosen
 * by the boolean "QR_PLUS" intent extra. onCreate reads that flag first, then sets up the toolbar,
 * then init reads prefs.client and hands the permalink to generateQR, which draws the bitmap into
 * the image view.
 */
package com.fenroLix.view

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidmads.library.qrgenearator.QRGEncoder
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.R
import com.fenroLix.firebaseCrashlytics
import com.fenroLix.prefs

class ViewQrActivity  : AppCompatActivity() {
     private var plus:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_view)
        // Read before init() because init picks the intro string from it; a missing extra falls
        // back to the plain message.
        plus = intent.getBooleanExtra("QR_PLUS",false)
        initToolbar()
        init()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // The navigation arrow just finishes this activity instead of navigating to a parent
        // screen.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun init(){
        findViewById<TextView>(R.id.textInfo).text = if (plus) getString(R.string.msg_qr_view_plus) else  getString(R.string.msg_qr_view)
        val user = prefs.client
        findViewById<TextView>(R.id.text_id_qr_view).text = user.permalink
        // A null permalink is encoded as an empty string, so the QR step still runs.
        generateQR(user.permalink?:"")
    }

    private fun generateQR(textQr:String) {
        val qrgEncoder = QRGEncoder(textQr, "TEXT_TYPE", 650)
        qrgEncoder.setColorBlack(Color.BLACK)
        qrgEncoder.setColorWhite(Color.WHITE)
        // Building the bitmap can throw, so failures are logged and recorded to Crashlytics,
        // leaving the image view without a bitmap.
        try {
            val bitmap = qrgEncoder.bitmap
            findViewById<ImageView>(R.id.image_qr_view).setImageBitmap(bitmap)
        } catch (e: Throwable) {
            Log.e("QRView", e.message.toString())
            firebaseCrashlytics.recordException(e)
        }
    }

}
