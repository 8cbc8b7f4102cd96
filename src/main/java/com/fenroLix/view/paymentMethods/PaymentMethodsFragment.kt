/*
 * Shows the customer's payment methods in a list and lets them delete one, mark one as default or
 * add a new one. An activity-scoped view model returns LiveData for each server call, and
 * successful responses are copied into arrayMethods, the one list the adapter was built on, before
 * the adapter is told to redraw. Loading starts in onCreate, before the view exists. Adding a
 * method either calls the view model directly or opens another activity; its result, under request
 * code 1, either supplies the new list or triggers a reload.
 */
package com.fenroLix.view.paymentMethods

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.adapter.PaymentMethodsAdapter
import com.fenroLix.view.ecollect.EcollectActivity
import com.wang.avi.AVLoadingIndicatorView

class PaymentMethodsFragment: Fragment() {

    /**
     * Assigned in onCreate before getPayments runs. Because it is scoped to the activity, other
     * fragments of the same activity get the same instance.
     */
    private lateinit var modelView: PaymentsMethodModelView

    private var paymentMethosAdapeter: PaymentMethodsAdapter? = null

    /**
     * The adapter keeps a reference to this list, so it is only ever changed in place and then
     * followed by a notify call.
     */
    private val arrayMethods : ArrayList<Payment> = arrayListOf()

    /**
     * Both are assigned only in onCreateOptionsMenu. Exactly one of the two is visible at a time,
     * and onOptionsItemSelected swaps them.
     */
    private lateinit var iconDone: MenuItem
    private lateinit var iconEdition : MenuItem


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // activity!! throws if the fragment is not attached; in onCreate it always is.
        modelView = ViewModelProvider(activity!! )[PaymentsMethodModelView::class.java]
        // requireView inside the observer does not fail here, because LiveData delivers only once
        // the fragment is at least started, which is after onViewCreated.
        getPayments()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  = inflater.inflate(R.layout.fragment_payment_methods, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner shows and the empty text hides until the first response arrives.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.progressBarUserPayments).visibility =View.VISIBLE
        requireView().findViewById<TextView>(R.id.emptyTextView).visibility = View.GONE
        initRecycler()
    }

    private fun getPayments() {
        modelView.getPaymentsAvailables().observe(this, {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.progressBarUserPayments).visibility =View.GONE
            // A null resource, a failed status, or SUCCESS with null data all take the else
            // branch. For example, SUCCESS with null data and no error shows the toast "Error" and
            // the empty text. A successful but empty payments list leaves the earlier rows on
            // screen.
            if(it?.status == Resource.Status.SUCCESS && it.data != null) {
                requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).visibility =View.VISIBLE
                if(it.data!!.payments.isNotEmpty()){
                    // The adapter holds this same list, so changing it and notifying is enough to
                    // redraw. The server's list replaces the rows shown.
                    arrayMethods.clear()
                    arrayMethods.addAll(it.data!!.payments)
                    paymentMethosAdapeter?.notifyDataSetChanged()
                }
            }else{
                context?.longToast(it?.error?.message ?: "Error")
                requireView().findViewById<TextView>(R.id.emptyTextView).visibility = View.VISIBLE
            }
        })
    }

    private fun initRecycler() {
        // Both options set isProcess and redraw before any server call, so the touched row shows
        // its busy state while the request or dialog is pending.
        paymentMethosAdapeter = PaymentMethodsAdapter(arrayMethods){it, option->
            if(option == PaymentMethodsAdapter.DELETE) {
                it.isProcess = true
                paymentMethosAdapeter?.notifyDataSetChanged()
                deleteMethod(it)
            }else if(option == PaymentMethodsAdapter.MARK_DEFAULT) {
                it.isProcess = true
                paymentMethosAdapeter?.notifyDataSetChanged()
                markMethodAsDefault(it)
                // The alert appears right away, without waiting for the response. "prepaid" gets
                // the wallet text, "redsys" and "ecollect" get the footer text, and any other
                // class name gets no alert.
                if(it.className == "prepaid")
                    UtilsFunction.showDialogAlert(context, "", getString(R.string.payment_method_alert_wallet))
                else if(it.className == "redsys" || it.className == "ecollect")
                    UtilsFunction.showDialogAlert(context,"",getString(R.string.paymets_fragment_footer))
            }
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
        requireView().findViewById<RecyclerView>(R.id.recyclerPaymentMethods).adapter = paymentMethosAdapeter
    }


    /**
     * Nothing is sent to the server until the user confirms. The dialog text is the delete message
     * with the method's name appended.
     */
    private fun deleteMethod(it: Payment) {
       context?.let{ ctx ->
           MaterialDialog
            .Builder(ctx)
            .canceledOnTouchOutside(false)
            .title(getString(R.string.paymets_fragment_delete_title))
            .content(getString(R.string.paymets_fragment_delete_content) + it.name)
            .contentColor(ContextCompat.getColor(requireContext(), R.color.dark_grey))
            .positiveText(getString(R.string.paymets_fragment_delete_button))
            .onPositive { dialog, _ ->
                dialog.dismiss()
                // Tied to the view's lifecycle, so no update runs against a destroyed view.
                modelView.deleteMethodPaymentDefault(it).observe(viewLifecycleOwner, Observer { response ->
                    updateMethodArray(response)
                })
            }
            .negativeText(requireContext().getString(R.string.dialog_button_cancel))
            .onNegative { dialog, _ ->
                dialog.dismiss()
                // Cancelling takes the row out of progress again.
                it.isProcess = false
                paymentMethosAdapeter?.notifyDataSetChanged()
            }.cancelListener { _ ->
                it.isProcess = false
                paymentMethosAdapeter?.notifyDataSetChanged()
            }.show()
       }
    }

    /**
     * Unlike getPayments, a successful empty list clears the rows. For example, after deleting the
     * only method the server returns no payments, arrayMethods becomes empty and the list shows
     * nothing. On failure the rows are left as they were and only a toast appears.
     */
    private fun updateMethodArray(it: Resource<PaymentsAvailableForCustomer>?) {
        if(it?.status == Resource.Status.SUCCESS && it.data != null) {
            arrayMethods.clear()
            if (it.data!!.payments.isNotEmpty()) {
                arrayMethods.addAll(it.data!!.payments)
            }
            paymentMethosAdapeter?.notifyDataSetChanged()
        }else
            context?.longToast(it?.error?.message ?: "Error")
    }

    private fun markMethodAsDefault(it: Payment) {
        modelView.setMethodPaymentDefault(it).observe(viewLifecycleOwner, Observer { response ->
            updateMethodArray(response)
        })
    }

    /**
     * The menu starts in view mode, with edit visible and done hidden. Only the edit icon is
     * tinted.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_payment_methods, menu)
        iconEdition = menu.findItem(R.id.action_edit_payments)
        iconDone = menu.findItem(R.id.action_done_payments)
        iconDone.isVisible = false
        ColorUtil.setColorMenuItem(iconEdition.icon, requireContext())
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Switching mode changes how every row is drawn, so the whole adapter is redrawn rather than a
     * single item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.action_edit_payments -> {
                iconEdition.isVisible = false
                iconDone.isVisible = true
                paymentMethosAdapeter?.isEditedMode = true
                paymentMethosAdapeter?.notifyDataSetChanged()
                true
            }
            R.id.action_done_payments -> {
                iconDone.isVisible = false
                iconEdition.isVisible = true
                paymentMethosAdapeter?.isEditedMode = false
                paymentMethosAdapeter?.notifyDataSetChanged()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Routes by className. "suscriber", "prepaid" and "cash" are added through the view model with
     * no extra screen. "ecollect" opens EcollectActivity with the payment. "redsys" and any
     * unknown class open DisclaimerActivity on the payment's url.
     */
    fun addPayment(it: Payment) {
        when(it.className){
            "suscriber", "prepaid", "cash" -> { addPaymentToUser(it) }
            "ecollect" -> { launchPaymentActivity(EcollectActivity::class.java, it) }
            "redsys"-> { launchWebview(it)  }
            else -> { launchWebview(it) }
        }
    }

    private fun launchPaymentActivity(classActivity: Class<*>, selectedPayment: Payment) {
        val intent = Intent(context, classActivity)
        intent.putExtra("payment", selectedPayment)
        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(intent, 1)
    }

    private fun launchWebview(selectedPayment: Payment) {
        // The rows stay while the page is open; the activity result or a reload replaces them.
        val intent = Intent(context, DisclaimerActivity::class.java)
        intent.putExtra("title", selectedPayment.name)
        intent.putExtra("url_conditions", selectedPayment.url)
        intent.putExtra("needs_token", true)
        startActivityForResult(intent, 1)
    }

    private fun addPaymentToUser(selectedPayment: Payment) {
        modelView.addMethodPaymentDefault(selectedPayment).observe(this, Observer {
            updateMethodArray(it)
        })
    }


    /**
     * RESULT_OK with a non-empty "PAYMENT_RESULT" list replaces the rows. RESULT_OK with a missing
     * or empty list changes nothing. Any other result code, such as the user backing out, reloads
     * the list from the server through getPayments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 1){
            if(resultCode == Activity.RESULT_OK){
                val result = data?.getParcelableArrayListExtra<Payment>("PAYMENT_RESULT")
                if (result != null) {
                    if (result.isNotEmpty()) {
                        arrayMethods.clear()
                        arrayMethods.addAll(result)
                        paymentMethosAdapeter?.notifyDataSetChanged()
                    }
                }
            }else
                getPayments()
        }
    }



    private fun showErrorAddingPayment() = UtilsFunction.showDialogAlert(context, "", "No se ha podido añadir el método de pago seleccionado")


}
