/*
 * Lets the user pick a top-up amount on a seek bar and a payment method in a spinner, then hands
 * both to WalletViewModel.processRechargeMethod. The configured wallet limits set the seek bar
 * range, its snapping step and the minimum the reload button accepts. The flag buttonClicked
 * blocks repeat submissions until the paymentOk observer reports a failure or the screen resumes.
 * A successful payment closes the screen.
 */
package com.fenroLix.view.wallet

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.PaymentReloadSpinnerAdapter

class ReloadActivity: AppCompatActivity() {

    /**
     * Obtained through ViewModelProvider, so the payment list and the current selection stay with
     * the view model when the activity is recreated.
     */
    private lateinit var modelView: WalletViewModel
    private var adapterPayment: PaymentReloadSpinnerAdapter?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(WalletViewModel::class.java)

        // Read before any view setup, so the grouping id is already on the view model when a
        // recharge is later requested.
        modelView.idAgrupation = intent.getStringExtra("ID_AGRUPACION")

        setContentView(R.layout.activity_reload)
        initToolbar()
        initseekBar()
        iniSpinnerPayment()

        findViewById<Button>(R.id.buttonReload).setOnClickListener {
            // A charge goes ahead only when no request is in flight, a method is selected and the
            // amount is both positive and at least the configured minimum. For example, with a
            // minimum of 10, a progress of 5 fails the check and falls through to the toast below.
            if(!buttonClicked && modelView.selectedPayment.value != null && findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress >= (FenrolixApplication.configurationApp?.walletConfig?.minimumAmount?:0) && findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress >0){

                // A tokenized payment stays on this screen, so the progress bar replaces the
                // button until paymentOk answers. A webview payment closes the screen before the
                // recharge is requested.
                if(modelView.selectedPayment.value?.type == "tokenized"){
                    findViewById<Button>(R.id.buttonReload).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progressBar5).visibility = View.VISIBLE
                }else if(modelView.selectedPayment.value?.type == "webview"){
                    finish()
                }

                modelView.processRechargeMethod(findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress)
                // Set after the call, so a second tap before the result or before onResume does
                // nothing.
                buttonClicked = true
            }else if(findViewById<AppCompatSeekBar>(R.id.seekBarWallet).progress < (FenrolixApplication.configurationApp?.walletConfig?.minimumAmount?:0))
            {
                Toast.makeText(baseContext,"Seleccione una cantidad",Toast.LENGTH_SHORT).show()
            }
        }

        modelView.selectedPayment.observe(this){
            //Nothing
        }

        modelView.paymentOk.observe(this){
            if(it){
                Toast.makeText(application,"Recarga correcta",Toast.LENGTH_SHORT).show()
                finish()
            }else{
                // On failure the button comes back in place of the progress bar, and takes a
                // new tap.
                buttonClicked = false
                findViewById<Button>(R.id.buttonReload).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar5).visibility = View.GONE
            }
        }

    }

    private fun initseekBar(){

        // The step, the maximum and the minimum fall back to 1, 1000 and 0 when no wallet
        // configuration is loaded.
        val step = FenrolixApplication.configurationApp?.walletConfig?.walletStep?:1

        findViewById<AppCompatSeekBar>(R.id.seekBarWallet).max = FenrolixApplication.configurationApp?.walletConfig?.maximumAmount?:1000
        // SeekBar.min exists only from API 26, so on older devices the bar starts at 0 and the
        // amount label keeps its layout text until the first move.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            findViewById<AppCompatSeekBar>(R.id.seekBarWallet).min = FenrolixApplication.configurationApp?.walletConfig?.minimumAmount?:0
            findViewById<TextView>(R.id.textTotalToReload).text = UtilsFunction.getStringFormattedCurrency(FenrolixApplication.configurationApp?.currency,(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount?:0) * 1.0f)
        }

        findViewById<AppCompatSeekBar>(R.id.seekBarWallet).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Snap the progress to the nearest multiple of the configured step
                val funcProgress =
                    Math.round(progress.toFloat() / step.toFloat()) * step.toInt()
                    seekBar.setProgress(funcProgress)
                    findViewById<TextView>(R.id.textTotalToReload).text = UtilsFunction.getStringFormattedCurrency(FenrolixApplication.configurationApp?.currency,funcProgress.toFloat())
                // Here a missing minimum counts as 1, so a zero amount leaves the button disabled.
                findViewById<Button>(R.id.buttonReload).isEnabled = funcProgress >=(FenrolixApplication.configurationApp?.walletConfig?.minimumAmount?:1)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun iniSpinnerPayment(){

        // Updates arrive asynchronously. The result is applied only when it is non-null and
        // non-empty, so an empty answer keeps any list the view model already holds.
        modelView.getRechargePayments().observe(this) {
            it?.let {
                if (!it.isNullOrEmpty()) {
                    // A recreated screen receives the list again, so it replaces the retained one.
                    modelView.payment.clear()
                    modelView.payment.addAll(it)
                    adapterPayment?.notifyDataSetChanged()
                }
            }
        }

        // The adapter wraps modelView.payment itself, so rows appended by the getRechargePayments observer
        // appear after notifyDataSetChanged.
        adapterPayment = PaymentReloadSpinnerAdapter(applicationContext,R.layout.item_agrupation_balance,modelView.payment)
        findViewById<Spinner>(R.id.spinnerReloadMethod).adapter = adapterPayment
        findViewById<Spinner>(R.id.spinnerReloadMethod).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?,view: View?,position: Int,id: Long) {
                // The spinner reports its first item as soon as the adapter has rows, so a method
                // is selected without any touch. Share methods get their own button label.
                modelView.selectedPayment.value = adapterPayment?.getItem(position)
                if(modelView.selectedPayment.value?.type=="share"){
                    findViewById<Button>(R.id.buttonReload).text = getString(R.string.taxicoming_share)
                }else{
                    findViewById<Button>(R.id.buttonReload).text = getString(R.string.reload_continue_button)
                }

            }
            override fun onNothingSelected(parent: AdapterView<*>?){}
        }

    }

    /**
     * Shared by the click handler, the paymentOk observer and onResume.
     */
    private var buttonClicked:Boolean = false

    override fun onResume() {
        super.onResume()
        // Returning from a flow that left this screen, such as a webview payment, allows a fresh
        // submission.
        buttonClicked=false
    }

    private fun initToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarReload))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button, so no parent activity needs to be
        // declared.
        onBackPressed(); return true
    }
}
