/*
 * Hosts the Facebook sign-up flow. It reads the Client passed under the "client_facebook" extra,
 * hands it to its SingUpModelView and shows RegisterFacebookFragment in the container. The
 * fragments get the same model through this activity, so the activity only observes its progress,
 * success and error streams. On success it clears the task and opens MainActivity. When the first
 * fragment calls launchPromoFragment, the container switches to PromotionalCodeFragment.
 */
package com.fenroLix.view.singup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.view.main.MainActivity

class RegisterFacebookActivity : AppCompatActivity(), RegisterFacebookFragment.OnFragmentRegisterFBListener {
    lateinit var modelView : SingUpModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_facebook)
        modelView = ViewModelProvider(this).get(SingUpModelView::class.java)
        initToolbar()
        // The !! throws during onCreate if the activity was started without this extra.
        val client : Client = intent.getParcelableExtra<Client>("client_facebook")!!
        modelView.setFacebookClient(client)
        // Runs on every onCreate, including recreation, so any restored fragment in the container
        // is replaced by a fresh one.
        initFragmentFb()
        initView()
    }

    private fun initToolbar(){
        setSupportActionBar(findViewById(R.id.toolbar_register_facebook))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initFragmentFb(){
        var registerFacebookFragment = RegisterFacebookFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container,registerFacebookFragment,"FACEBOOK_DATA")
                .commit()
    }

    private fun startActivityMain() {
        val loginIntent = Intent(this, MainActivity::class.java)
        // Together with NEW_TASK, CLEAR_TASK empties the task, so going back from MainActivity
        // can't return to the sign-up screens.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(loginIntent)
    }

    private fun initView(){
        modelView.showProgress.observe(this, Observer { showProgress ->
            showProgress(showProgress)
        })
        // PromotionalCodeFragment observes the same registerOk stream, so a success reaches both
        // this activity and that fragment's listener.
        modelView.registerOk.observe(this, Observer { success ->
            if (success) {
                startActivityMain()
            }
        })

        // The dialog falls back to the text "Error" when the error has no message.
        modelView.registerError.observe(this, Observer {  errorApp->
            MaterialDialog.Builder(this).title("Error").content(errorApp.message?:"Error").positiveText(getString(R.string.alert_dialog_accept_button)).show()
        })
    }


    private fun showProgress(progress :Boolean) {
        if (progress) {
            findViewById<ProgressBar>(R.id.progressBar7)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar7)?.visibility = View.GONE
        }
    }


    override fun launchPromoFragment() {
        var promotionalCodeFragment = PromotionalCodeFragment()
        // Not added to the back stack, so back leaves the activity instead of returning to the
        // phone form.
        supportFragmentManager.beginTransaction().replace(R.id.container,promotionalCodeFragment).commit()
    }

}
