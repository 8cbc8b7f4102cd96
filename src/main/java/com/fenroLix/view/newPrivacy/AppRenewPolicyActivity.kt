/*
 * Shows a link to the renewed policy and an acceptance checkbox. Only a checked box lets the
 * accept button call UserRepository.renewPrivacy, and a successful answer replaces the whole task
 * with MainActivity.
 */
package com.fenroLix.view.newPrivacy

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.fenroLix.R
import com.fenroLix.apijson.repository.UserRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainActivity

/**
 * Asks the client to accept the renewed privacy policy (Client.renewPrivacy), then goes on to the main screen.
 */
class AppRenewPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_renew_policy)

        // Opens the policy page in an external browser; the accept button does not check whether
        // it was opened.
        findViewById<TextView>(R.id.txt_renew_policy).setOnClickListener {
            UtilsFunction.openBrowser(this, UtilsFunction.getPrivacyURL())
        }
        val checkPolicy = findViewById<CheckBox>(R.id.check_policy)
        findViewById<Button>(R.id.btn_accept).setOnClickListener {
            if (!checkPolicy.isChecked) {
                checkPolicy.error = getString(R.string.credit_card_form_mandatory)
                return@setOnClickListener
            }
            // Each tap starts a new request with its own observer; statuses other than SUCCESS and
            // ERROR are ignored, so the screen stays as it is while waiting.
            UserRepository().renewPrivacy().observe(this, Observer {
                if (it.status == Resource.Status.SUCCESS) {
                    val intent = Intent(this, MainActivity::class.java)
                    // These flags clear the existing task, so Back from MainActivity cannot return
                    // to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                } else if (it.status == Resource.Status.ERROR) {
                    Toast.makeText(this, it.error?.message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
