/*
 * Lets a user ask for a password reminder by email. The button validates the field, shows a
 * progress overlay and observes the view model's request. The result either opens a dialog whose
 * accept button closes the screen, marks the field as not found, or shows a toast. The toolbar's
 * up arrow pops the fragment back stack or goes back.
 */
package com.fenroLix.view.rememberpass

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.google.android.material.textfield.TextInputLayout
import java.net.HttpURLConnection

class RemenberPassActivity: AppCompatActivity() {

    var modelView = RememberPassModelView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remenber_pass)

        initToolbar()
        setView()
    }

    private fun setView() {
        findViewById<Button>(R.id.rememberButton).setOnClickListener { attemptRememberFunction() }


    }

    //Attempts to request the password reminder or shows the errors that occur.
    private fun attemptRememberFunction() {

        // Store values at the time of the attempt.
        val email = findViewById<EditText>(R.id.emailRememeberEdt).text.toString()

        // cancel and focusView record a validation failure, so focus moves to the offending field
        // instead of sending the request.
        var cancel = false
        var focusView: View? = null

        // An empty field is reported as required; a non-empty but malformed address as an invalid
        // mail; only a well-formed address is sent.
        if (TextUtils.isEmpty(email)) {
            findViewById<TextInputLayout>(R.id.emailRememberImput).error =
                getString(R.string.login_error_field_required)
            focusView = findViewById<EditText>(R.id.emailRememeberEdt)
            cancel = true
        } else if (!UtilsFunction.isEmailValid(email)) {
            findViewById<TextInputLayout>(R.id.emailRememberImput).error =
                getString(R.string.remember_pass_invalid_mail)
            focusView = findViewById<EditText>(R.id.emailRememeberEdt)
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress(true)
            rememberPassword(email)
        }

    }

    private fun showProgress(progress: Boolean) {
        if (progress) {
            findViewById<LinearLayout>(R.id.lyProgress).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.lyProgress).visibility = View.GONE
        }

    }

    private fun rememberPassword(mail: String) {
        // Each send observes a new LiveData from the view model, bound to this activity's
        // lifecycle.
        modelView.rememberPassword(mail)?.observe(this@RemenberPassActivity, Observer { state ->

            if (state?.status == Resource.Status.SUCCESS) {
                // The dialog shows the server's message, or the default sent text when that
                // message is null.
                val msn = state.data?.message
                MaterialDialog.Builder(this)
                    .title(this.getString(R.string.title_activity_remenber_pass))
                    .content(msn ?: getString(R.string.remember_pass_mail_was_sent))
                    .positiveText(getString(R.string.alert_dialog_accept_button))
                    .onPositive { dialog, which ->
                        setNextView()
                    }
                    .show()
            } else if (state?.status == Resource.Status.ERROR && state?.error?.code == HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 error means the address is unknown: the field shows it, and progress is
                // hidden here because the return skips the call at the end.
                findViewById<TextInputLayout>(R.id.emailRememberImput).error =
                    getString(R.string.remember_pass_mail_not_found)
                showProgress(false)
                return@Observer
            } else {
                // Every other state, including a null one, shows the error message as a toast.
                Toast.makeText(baseContext, state?.error?.message, Toast.LENGTH_SHORT).show()
            }

            showProgress(false)
        })


    }

    private fun setNextView() {
        finish()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_remember))

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
    }


    override fun onSupportNavigateUp(): Boolean {
        val fm = supportFragmentManager
        // With more than one back-stack entry the top one is popped; otherwise the activity
        // handles it as a back press, and false is returned in both cases.
        if (fm.backStackEntryCount > 1) {
            fm.popBackStack()
        } else {
            onBackPressed()
        }
        return false
    }
}
