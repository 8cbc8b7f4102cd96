/*
 * Shows the about screen: a version label and two lines, terms and conditions and privacy, each
 * made into a tappable link. onCreate sets the layout first, since every later findViewById
 * depends on it. Each helper then wraps its string in a LinkClickableSpan that carries the URL
 * from UtilsFunction.
 */
package com.fenroLix.view

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // The label is the localized prefix plus a version number fixed in the code, not read from
        // the installed package.
        findViewById<TextView>(R.id.versionNameText).text = " ${getString(R.string.about_version)}  4.14.3"
        setTextConditions()
        setTextPrivacy()
    }

    private fun setTextConditions() {
        val span = SpannableStringBuilder(getString(R.string.sing_up_terms_conditions))
        // The span runs from 0 to the string's length, so a tap anywhere on the text hits the
        // link, and EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside it.
        span.setSpan(LinkClickableSpan(UtilsFunction.getConditionsTermsURL(), getString(R.string.sing_up_terms_conditions), baseContext), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView ignores taps on clickable spans and the link
        // never fires.
        findViewById<TextView>(R.id.textConditions).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.textConditions).text = span
    }

    private fun setTextPrivacy() {
        val span = SpannableStringBuilder(getString(R.string.sing_up_privacy))
        // Same steps as the conditions link, with the privacy URL and text.
        span.setSpan(LinkClickableSpan(UtilsFunction.getPrivacyURL(), getString(R.string.sing_up_privacy), baseContext), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.textPrivacy).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.textPrivacy).text = span
    }
}
