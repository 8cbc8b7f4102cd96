/*
 * Lets the user activate an account by entering a code for a phone number, or ask for the code to
 * be resent. Both buttons build a ConfirmationRequest from the code field, the phone field and the
 * permalink, then observe LiveData returned by ActivationModelView. After a successful activation
 * it asks the view model for a card payment method. If there is one, a dialog offers to add a
 * card; otherwise MainActivity opens. isActivatedAccount makes onResume send the user on to
 * MainActivity after coming back from the payment screen.
 */
package com.fenroLix.view.accountActivation

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainActivity

class ActivationCodeActivity : AppCompatActivity()  {
    /**
     * Phone passed in by the caller; when present the phone field is filled and locked.
     */
    var phone:String? = null
    var modelView: ActivationModelView? = null
    /**
     * Set after a successful confirmation; onResume checks it to move on to MainActivity.
     */
    var isActivatedAccount:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_code)
        this.phone =  intent.getStringExtra("extra_phone")
        initToolbar()
        initView()
        // modelView is assigned after initView, but it is read only inside click listeners, so it
        // is set before any of them can run.
        setViewModel()
    }

    private fun setViewModel(){
        modelView = ViewModelProvider(this).get(ActivationModelView::class.java)
    }
    private fun initView(){

        // The title is shown only when a phone number was supplied.
        if(phone != null){
            findViewById<TextView>(R.id.textViewTitle).visibility = View.VISIBLE
            findViewById<EditText>(R.id.phone_code_edt).setText(phone)
            // el telefono no se puede editar
            findViewById<EditText>(R.id.phone_code_edt).isEnabled =false
        }else{
            // Without a supplied number the user must type it.
            findViewById<EditText>(R.id.phone_code_edt).isEnabled =true
            findViewById<TextView>(R.id.textViewTitle).visibility = View.GONE
        }

        findViewById<Button>(R.id.resendButton).setOnClickListener {
            // The resend request also carries whatever is currently in the code field.
            val request = ConfirmationRequest(findViewById<EditText>(R.id.code_edt).text.toString(),
                findViewById<EditText>(R.id.phone_code_edt).text.toString(), UtilsFunction.getPermalink())
            modelView?.let {
                // Each click observes a new LiveData from the view model, bound to this activity's
                // lifecycle.
                it.reSendCode(request).observe(this, Observer { result ->
                    var error:String? =null
                    if (result?.status == Resource.Status.SUCCESS && result.data != null){
                        // On success the server's message is shown with the same toast helper used
                        // for errors.
                        showToastError(result.data.message)
                    } else {
                        // A failure without an error object passes a null message to the toast.
                        error =  if(result?.error != null ) result.error.message else null
                        showToastError(error)
                    }
                })
            }

        }

        findViewById<Button>(R.id.activateButton).setOnClickListener {

            val request = ConfirmationRequest(findViewById<EditText>(R.id.code_edt).text.toString(),
                findViewById<EditText>(R.id.phone_code_edt).text.toString(), UtilsFunction.getPermalink())
            modelView?.let {
                it.confirmation(request).observe(this, Observer { result ->
                    var error:String? =null
                    if (result?.status == Resource.Status.SUCCESS && result.data != null){
                        // checkPayment only starts an asynchronous lookup, so the flag below is
                        // set before its result arrives.
                        checkPayment()
                        isActivatedAccount = true
                    } else {
                        error =  if(result?.error != null ) result.error.message else null
                        showToastError(error)
                    }
                })
            }
        }


    }

    /**
     * A non-null Payment from the view model means a redsys or ecollect method exists; null goes
     * straight to MainActivity.
     */
    private fun checkPayment() {
        modelView?.let { viewModel ->
            viewModel.addCreditCard().observe(this, androidx.lifecycle.Observer { payment ->
                if (payment != null) {
                    showAddCreditCardDialog(payment)
                } else {
                    startActivityMain()
                }
            })
        }
    }

    private fun showAddCreditCardDialog(payment: Payment) {
        val builder = MaterialDialog.Builder(this)
        // Touching outside cannot close the dialog, so the user must pick omit or accept.
        builder.canceledOnTouchOutside(false)
        builder.content(getString(R.string.add_creditcard_alert_info))
            .contentColor(ContextCompat.getColor(this, R.color.dark_grey))
            .negativeText(getString(R.string.add_creditcard_alert_omit_button))
            .onNegative { _,_ ->
                startActivityMain()
            }
            .positiveText(getString(R.string.alert_dialog_accept_button))
            .onPositive { dialog, _ ->
                startActivityRedsys(payment)
                dialog.dismiss()
            }.show()
    }

    private fun startActivityRedsys(payment: Payment) {
        // Starts the payment flow with an amount of 0f; when the user returns here, onResume sees
        // isActivatedAccount and opens MainActivity.
        PaymentUtil(this, null).launchPayment(payment, 0f, null)
    }

    private fun startActivityMain() {
        val intent = Intent(this,MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, removing this
        // activity and everything beneath it from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

    }

    private fun showToastError(message:String?){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
    override fun onSupportNavigateUp(): Boolean {
        // With more than one fragment entry, one entry is popped; otherwise it behaves like the
        // system back button.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        } else {
            onBackPressed()
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        //cuando añade tarjeta y se presiona al boton de flecha de atras
        // le hace onResume entonces se redirigue al activitymain
        if(isActivatedAccount) {
            startActivityMain()
        }

    }



}
