/*
 * Shows the payment page for a finished service in a WebView. The Payment parcelable under
 * "payment" is required, and the !! throws if it is missing. Its url is loaded with the "tip"
 * extra appended, and that tip defaults to 0. Up navigation pops a fragment when more than one is
 * stacked and otherwise goes back.
 */
package com.fenroLix.view.serviceFinished

import android.os.Build
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import kotlinx.android.synthetic.main.activity_pay_view.*

class PayViewActivity : AppCompatActivity() {

    private var tip: Float = 0.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_view)

        val payment = intent.getParcelableExtra<Payment>("payment")!!
        val tip = intent.getFloatExtra("tip", 0f)

        initToolbar()
        initWebview(payment, tip)
    }

    private fun initWebview(
        payment: Payment,
        tip: Float
    ) {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webviewPayment.webViewClient = WebViewClient()
        webviewPayment.settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webviewPayment.settings.allowFileAccessFromFileURLs = false
            webviewPayment.settings.allowFileAccessFromFileURLs = false
        }

        // The Float is appended in its string form, so a tip of 2.5 gives "?tip=2.5" and a missing
        // extra gives "?tip=0.0".
        webviewPayment.loadUrl(payment.url + "?tip=" + tip)
    }

    private fun initToolbar() {
        setSupportActionBar(tootlbarPayment)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        if(supportFragmentManager.backStackEntryCount > 1){
            supportFragmentManager.popBackStack()
        }else{
            onBackPressed()
        }

        return false
    }
}
