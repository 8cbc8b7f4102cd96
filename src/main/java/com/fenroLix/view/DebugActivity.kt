/*
 * Lets a debug screen choose the API base URL, production, staging or a user-entered custom one,
 * and edit the agrupation ID and permalink held in prefs. Three checkboxes act as a radio group.
 * Checking one unchecks the other two, stores typeUrl (1, 2 or 3) and urlBase in prefs, then calls
 * ApiServiceConexion.changeApiBaseUrl. onResume re-checks the box for the stored typeUrl. Save
 * writes both text fields to prefs, shows a spinner and restarts the app 500 ms later.
 */
package com.fenroLix.view

import android.os.Bundle
import android.util.Patterns
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.show

class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        init()
    }

    private fun init() {
        // Tapping a row only checks its box; the box's change listener does the switch.
        findViewById<LinearLayout>(R.id.clickProduction).setOnClickListener {
            findViewById<CheckBox>(R.id.checkProduction).isChecked = true
        }

        findViewById<LinearLayout>(R.id.clickStaging).setOnClickListener {
            findViewById<CheckBox>(R.id.checkStaging).isChecked = true
        }

        findViewById<LinearLayout>(R.id.clickCustom).setOnClickListener {
            // customUrl is saved before the box is checked because the custom box's listener
            // copies prefs.customUrl into urlBase; the callback runs only for text that passed
            // validation.
            showDialog { url ->
                FenrolixApplication.prefs?.customUrl = url
                findViewById<TextView>(R.id.urlCustom).text = url
                findViewById<CheckBox>(R.id.checkCustom).isChecked = true
            }
        }

        findViewById<LinearLayout>(R.id.clickDefault).setOnClickListener {
            // Checking production resets the URL, then dataDefault clears both prefs to empty
            // strings and fills the fields with fixed values, which reach prefs only when Save is
            // pressed.
            defaultUrl()
            dataDefault()
        }
        // The fields start from the values UtilsFunction currently reports.
        findViewById<EditText>(R.id.edt_permalink).setText(UtilsFunction.getPermalink())
        findViewById<EditText>(R.id.edt_agrupation_id).setText(UtilsFunction.getAgrupationID())

        findViewById<CheckBox>(R.id.checkProduction).setOnCheckedChangeListener { _, state ->
            if (state) {
                findViewById<CheckBox>(R.id.checkStaging).isChecked = false
                findViewById<CheckBox>(R.id.checkCustom).isChecked = false
                FenrolixApplication.prefs?.typeUrl = 1
                // urlBase is copied from the text shown in the layout, so whatever urlRelease
                // displays is what gets saved.
                FenrolixApplication.prefs?.urlBase = findViewById<TextView>(R.id.urlRelease).text.toString()
                ApiServiceConexion.changeApiBaseUrl()
            }
        }

        findViewById<CheckBox>(R.id.checkStaging).setOnCheckedChangeListener { _, state ->
            if (state) {
                findViewById<CheckBox>(R.id.checkProduction).isChecked = false
                findViewById<CheckBox>(R.id.checkCustom).isChecked = false
                FenrolixApplication.prefs?.typeUrl = 2
                FenrolixApplication.prefs?.urlBase = findViewById<TextView>(R.id.urlDebug).text.toString()
                ApiServiceConexion.changeApiBaseUrl()
            }
        }

        findViewById<CheckBox>(R.id.checkCustom).setOnCheckedChangeListener { _, state ->
            if (state) {
                findViewById<CheckBox>(R.id.checkProduction).isChecked = false
                findViewById<CheckBox>(R.id.checkStaging).isChecked = false
                FenrolixApplication.prefs?.typeUrl = 3
                // The custom URL comes from prefs, which the dialog writes before checking this
                // box.
                FenrolixApplication.prefs?.urlBase = FenrolixApplication.prefs?.customUrl!!
                ApiServiceConexion.changeApiBaseUrl()
            }
        }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val agrupationId = findViewById<EditText>(R.id.edt_agrupation_id).text.toString()
            val permalink = findViewById<EditText>(R.id.edt_permalink).text.toString()
            prefs.agrupationId = agrupationId
            prefs.agrupationPermalink = permalink
            findViewById<ProgressBar>(R.id.debug_progress).show()
            // The restart runs 500 ms later on the UI thread, after the progress bar has been
            // shown.
            UtilsFunction.runDelayedOnUiThread(500){
                UtilsFunction.restartApp(this)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so the boxes always reflect prefs even after the app
        // restarts.
        verifyUrlCurrent()
    }

    private fun defaultUrl() {
        findViewById<CheckBox>(R.id.checkProduction).isChecked = true
    }

    private fun dataDefault() {
        prefs.agrupationId  = ""
        prefs.agrupationPermalink  = ""

        findViewById<EditText>(R.id.edt_permalink).setText("1e7183ac")
        findViewById<EditText>(R.id.edt_agrupation_id).setText("388")
    }

    private fun verifyUrlCurrent() {
        findViewById<TextView>(R.id.urlCustom).text = FenrolixApplication.prefs?.customUrl
        // Checking the stored box fires its listener again, which rewrites urlBase and calls
        // changeApiBaseUrl; a box that is already checked does not fire.
        when (FenrolixApplication.prefs?.typeUrl) {
            // A stored 0 falls through to production, so it behaves like 1; any other value
            // outside 1 to 3, or a null prefs, leaves every box as it is.
            0,
            1 -> findViewById<CheckBox>(R.id.checkProduction).isChecked = true
            2 -> findViewById<CheckBox>(R.id.checkStaging).isChecked = true
            3 -> findViewById<CheckBox>(R.id.checkCustom).isChecked = true
        }
    }

    private fun showDialog(accept: (String) -> Unit) {
        // Inflated with no parent because the dialog hosts the view.
        val customViewDebug = layoutInflater.inflate(R.layout.view_debug, null, false)
        // The field starts with the custom URL currently displayed, so the user edits the last
        // value.
        customViewDebug.findViewById<EditText>(R.id.edtViewDebug).setText(findViewById<TextView>(R.id.urlCustom).text.toString())
        val alertDialog = UtilsFunction.showAlertDialog(this, customViewDebug, "Url personalizada")

        customViewDebug.findViewById<Button>(R.id.acceptViewDebug).setOnClickListener {

            // The whole text must match Android's WEB_URL pattern, not just contain a URL.
            val mIsValidUrl = Patterns.WEB_URL.matcher(customViewDebug.findViewById<EditText>(R.id.edtViewDebug).text.toString()).matches()
            // On bad input the dialog stays open and the field shows an error and takes focus.
            if (!mIsValidUrl) {
                customViewDebug.findViewById<EditText>(R.id.edtViewDebug).error = "Ingrese una url valida"
                customViewDebug.findViewById<EditText>(R.id.edtViewDebug).requestFocus()
            } else {
                accept(customViewDebug.findViewById<EditText>(R.id.edtViewDebug).text.toString())
                alertDialog.dismiss()
            }
        }

        customViewDebug.findViewById<Button>(R.id.cancelViewDebug).setOnClickListener {
            // Cancel does not just close the dialog: it checks production, which switches the base
            // URL back to the release one.
            defaultUrl()
            alertDialog.dismiss()
        }

        alertDialog.show()
    }
}
