/*
 * Sets up PaymentsMethodModelView from the intent extras and, when allowed, the last known device
 * location, then shows PaymentMethodsFragment under FRAGMENT_TAG. The add dialog loads the addable
 * methods from the model and passes the tapped one to that fragment, which it finds by tag. The
 * fragment must therefore be attached under that tag before the button is used.
 */
package com.fenroLix.view.paymentMethods

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.view.adapter.PaymentToAddAdapter
import com.google.android.gms.location.LocationServices

/**
 * Hosts PaymentMethodsFragment. From the order screen the extra "service_application" gives the
 * agrupation and the origin; otherwise the device location does, through initLocation (without the location
 * permission the screen says so and closes, as the wallet does). The add
 * button lists the methods that can be added and hands the chosen one to the fragment.
 */
class PaymentMethodsActivity : AppCompatActivity() {

    private lateinit var modelView: PaymentsMethodModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_methods)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.payment_methods_title)

        modelView = ViewModelProvider(this)[PaymentsMethodModelView::class.java]
        // initExtras first, so the device location does not replace the service's origin.
        modelView.initExtras(intent.extras)
        // On recreation the fragment manager restores the fragment with its tag, so the fragment
        // is added only on a fresh start.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().replace(R.id.containerPaymentMethods, PaymentMethodsFragment(), FRAGMENT_TAG).commit()
        // With the permission granted, the last location reaches the model when the task succeeds.
        // Without it but with extras, the screen keeps the service's origin. Without either, the
        // screen closes.
        if (PermissionUtil.hasPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)))
            LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener { modelView.initLocation(it) }
        else if (intent.extras == null) {
            Toast.makeText(this, getString(R.string.permissions_location_not_granted), Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<View>(R.id.buttonAddPayment).setOnClickListener { showPaymentsToAdd() }
    }

    private fun showPaymentsToAdd() {
        val methods = arrayListOf<Payment>()
        // Declared before the adapter so the click lambda can close the dialog; it is assigned
        // before any row can be tapped.
        var dialog: MaterialDialog? = null
        val adapter = PaymentToAddAdapter(methods) {
            dialog?.dismiss()
            (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as PaymentMethodsFragment).addPayment(it)
        }
        dialog = MaterialDialog.Builder(this)
            .title(R.string.payment_methods_add)
            .adapter(adapter, LinearLayoutManager(this))
            .show()
        // The first answer clears the adapter's loading state. Only a successful answer with data
        // fills the shared methods list, so an error leaves the dialog empty.
        modelView.getPaymentsToAdd().observe(this) {
            adapter.loading = false
            if (it.status == Resource.Status.SUCCESS && it.data != null) methods.addAll(it.data.payments)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val FRAGMENT_TAG = "payment_methods"
    }
}
