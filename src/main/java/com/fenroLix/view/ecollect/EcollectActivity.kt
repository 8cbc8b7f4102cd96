/*
 * Collects a customer's details for an ecollect payment and returns the customer's payment methods
 * to the caller. onCreate must run in its order: the view model is created before the intent
 * extras are handed to it, and the extras go in before the form, since the form reads the payment
 * they fill. The form is prefilled from the payment's customer data, and three spinners list its
 * identification types, account types and brands. Sending builds a DataEcollect and observes the
 * view model's result.
 */
package com.fenroLix.view.ecollect

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.datamodel.DataEcollect
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.adapter.EcollectAdapter

/**
 * Activity si localizar el modo de comunicar al usuario el cobro implementado con ecollect
 * */
class EcollectActivity : AppCompatActivity() {
    // Variable usada para recibir informacion del modelo
    lateinit var modelViewModel: EcollectViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ecollect)
        initToolbar()
        modelViewModel = ViewModelProvider(this).get(EcollectViewModel::class.java)
        getExtraData()
        initForm()
    }

    /**
     * The customer's identification comes filled in from the payment method; the spinners list its
     * identification types, card types and card brands.
     */
    private fun initForm() {
        val customer = modelViewModel.payment?.customerData
        findViewById<EditText>(R.id.editEcollectName).setText(customer?.name)
        findViewById<EditText>(R.id.editEcollectEmail).setText(customer?.email)
        findViewById<EditText>(R.id.editEcollectPhone).setText(customer?.phone)
        findViewById<EditText>(R.id.editIdentificationNumber).setText(customer?.identificationNumber)
        initSpinner(R.id.spinnerIdentificationType, modelViewModel.payment?.cardHolderIdTypes)
        initSpinner(R.id.spinnerCardType, modelViewModel.payment?.accountType)
        initSpinner(R.id.spinnerCardBrand, modelViewModel.payment?.accountBrand)
        findViewById<Button>(R.id.buttonEcollectSend).setOnClickListener { sendCredentials() }
    }

    private fun initSpinner(id: Int, items: ArrayList<Extra>?) {
        // A null list gives an empty spinner rather than a crash.
        findViewById<Spinner>(id).adapter = EcollectAdapter(this, android.R.layout.simple_spinner_item, items ?: arrayListOf())
    }

    /**
     * An empty spinner has no selected item, so the key is null.
     */
    private fun selectedKey(id: Int): String? = (findViewById<Spinner>(id).selectedItem as Extra?)?.key

    /**
     * On success the customer's methods go back as "PAYMENT_RESULT"; on failure the form stays with
     * the error shown.
     */
    private fun sendCredentials() {
        val customer = modelViewModel.payment?.customerData
        // Country codes and the customer id are not on the form; they are copied from the
        // payment's customer data.
        val data = DataEcollect(
            findViewById<EditText>(R.id.editEcollectName).text.toString(),
            findViewById<EditText>(R.id.editEcollectPhone).text.toString(),
            findViewById<EditText>(R.id.editEcollectEmail).text.toString(),
            findViewById<EditText>(R.id.editIdentificationNumber).text.toString(),
            selectedKey(R.id.spinnerIdentificationType),
            customer?.phoneCountryCode, customer?.countryCode, customer?.customerId)
        // The button stays disabled while the request runs and is enabled again only on failure.
        findViewById<Button>(R.id.buttonEcollectSend).isEnabled = false
        findViewById<View>(R.id.progressEcollect).visibility = View.VISIBLE
        modelViewModel.sendCredentials(data, selectedKey(R.id.spinnerCardType), selectedKey(R.id.spinnerCardBrand)).observe(this) {
            findViewById<View>(R.id.progressEcollect).visibility = View.GONE
            if (it.status == Resource.Status.SUCCESS) {
                // With no payments in the response, the caller still gets a list, an empty one.
                setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PAYMENT_RESULT", it.data?.payments ?: arrayListOf()))
                finish()
            } else {
                findViewById<Button>(R.id.buttonEcollectSend).isEnabled = true
                longToast(it.error?.message ?: "Error")
            }
        }
    }

    private fun getExtraData() {
        // The activity must be started with extras; without them the !! throws.
        intent.extras!!.let {
            modelViewModel.initExtas(it)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed()
        return true
    }
}
