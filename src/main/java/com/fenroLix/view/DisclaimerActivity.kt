/*
 * Shows a web page in a WebView, with the URL and toolbar title taken from the intent extras
 * "url_conditions" and "title". When "needs_token" is true, the stored token is sent as an
 * Authorization header. A WebChromeClient drives a progress bar and answers the page's file inputs
 * with an image picker. The pending ValueCallback waits in mFilePathCallback until
 * onActivityResult hands back the chosen URI or null. Up navigation pops the fragment back stack
 * when it holds more than one entry and otherwise acts like back.
 */
package com.fenroLix.view

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show

class DisclaimerActivity : AppCompatActivity() {

    /**
     * The page's pending file-chooser callback, kept from onShowFileChooser until
     * onActivityResult; null while nothing is waiting.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Ties the picker launch to its result in onActivityResult.
     */
    val INPUT_FILE_REQUEST_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The !! calls rely on setSupportActionBar just above having installed the toolbar.
        getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()!!.setDisplayShowHomeEnabled(true)
        val extraTitle = intent.getStringExtra("title")
        getSupportActionBar()!!.setTitle(extraTitle)
        setUpWebViewDefaults()
    }

    private fun setUpWebViewDefaults() {
        val extraUrl = intent.getStringExtra("url_conditions")
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        findViewById<WebView>(R.id.webview_conditions).webViewClient = WebViewClient()
        // JavaScript and DOM storage are enabled so pages that build their content with scripts
        // can render.
        findViewById<WebView>(R.id.webview_conditions).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview_conditions).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview_conditions).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview_conditions).settings.allowFileAccessFromFileURLs = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webview_conditions).settings.safeBrowsingEnabled = false
        }
        findViewById<WebView>(R.id.webview_conditions).webChromeClient = MyWebViewClient()
        if (intent.getBooleanExtra("needs_token", false)) {
            val customHeaders = HashMap<String, String>()
            // Without a saved token the header is still sent, with an empty value.
            customHeaders["Authorization"] = FenrolixApplication.prefs?.token ?: ""
            findViewById<WebView>(R.id.webview_conditions).loadUrl(extraUrl, customHeaders)
        } else {
            findViewById<WebView>(R.id.webview_conditions).loadUrl(extraUrl)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (mFilePathCallback != null) {
                // A picker closed without a picture answers null, so the page's file input can open it again.
                if (resultCode == RESULT_OK && data != null) {
                    // Only the result's data URI is passed on, as a one-element array.
                    val result = arrayOf(Uri.parse(data.dataString))
                    mFilePathCallback!!.onReceiveValue(result)
                } else
                    mFilePathCallback!!.onReceiveValue(null)
                // Cleared so the next chooser starts fresh and this callback is never answered
                // twice.
                mFilePathCallback = null
            }
        }
    }

    private inner class MyWebViewClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The bar stays visible below 100 and hides at 100, and its progress is updated on
            // every call.
            if (newProgress < 100) {
                findViewById<ProgressBar>(R.id.progress_web).show()
            } else {
                findViewById<ProgressBar>(R.id.progress_web).hide()
            }
            findViewById<ProgressBar>(R.id.progress_web).progress = newProgress
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                                       fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            // A new request first answers any still-pending one with null, so the earlier file
            // input is not left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback!!.onReceiveValue(null)
            }
            mFilePathCallback = filePathCallback

            val i = Intent(Intent.ACTION_GET_CONTENT)
            // Only images are offered, through a system chooser titled with the picture-selection
            // string.
            i.type = "image/*"
            startActivityForResult(Intent.createChooser(i, getString(R.string.profile_select_picture_title)), INPUT_FILE_REQUEST_CODE)
            // Returning true tells WebView that this client took the request and will answer the
            // callback.
            return true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // With two or more back-stack entries the top one is popped; otherwise the screen handles
        // it as a back press.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            this.onBackPressed()
        }
        return false
    }
}
