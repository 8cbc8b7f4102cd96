/*
 * Shows the end-of-service panel in the main activity, with a finish button and, for a finished
 * unpaid service, a pay button. Paying branches in two ways. A non-cash payment method on the
 * service is launched directly through PaymentUtil. Otherwise the available payments are observed
 * from the activity-scoped MainModelView and offered in DialogPayments. isPayConfirmation marks a
 * launched payment so the next onResume keeps the progress view up, and onResume then clears the
 * flag. The host activity must implement MainInterface and OnServiceIsFinished.
 */
package com.fenroLix.view.serviceFinished

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.StatusService
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.dialogs.DialogPayments
import com.fenroLix.view.main.MainInterface
import com.fenroLix.view.main.MainModelView
import kotlinx.android.synthetic.main.fragment_service_finished.*

class ServiceFinishedFragment : Fragment() {

    // Shared with the host activity, and only assigned in onCreate when the activity is not null.
    private lateinit var modelView: MainModelView

    private var mListener: MainInterface? = null
    private var mLIsFinished: OnServiceIsFinished? = null

    // Set when a payment flow starts, read by updateUI and onResume, and reset at the end of each
    // onResume.
    var isPayConfirmation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

       activity?.let { modelView = ViewModelProvider(it).get(MainModelView::class.java) }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_service_finished, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        initButtons()

        // canbePay is false here, so on first display the pay button stays hidden until updateUI
        // is called again with true.
        modelView.serviceInProcess?.value?.data?.rawStatus?.let { updateUI(it, false) }

        // Fires on every layout pass of the panel, which can happen many times, and tells the host
        // each time.
        frameLayoutServiceFinished.viewTreeObserver.addOnGlobalLayoutListener {
            mListener?.viewHasChange();
        }
    }

    private fun initButtons() {
        buttonFinishService.setOnClickListener {

            mLIsFinished?.onFinishServiceButton()
        }

        buttonPay.setOnClickListener {

            // Disabled to block a second tap while payment starts. It is enabled again after a
            // direct launch, or on the error path in showPayments.
            buttonPay.isEnabled = false

            textPaymentService.visibility =  View.GONE

            progressBarPayment.visibility = View.VISIBLE
            buttonPay.visibility = View.GONE
            paymentMethod(modelView.serviceInProcess?.value?.data)
        }
    }

    private fun paymentMethod(service: Service?){

        // A null method or the "cash" className goes to the payments dialog. The tip falls back to
        // 0 when numericAmounts or numericTip is null. A null service does nothing, and the
        // progress bar stays shown.
        if(service?.paymentMethod != null && service.paymentMethod?.className != "cash"){

            //get the payment to do it.
            PaymentUtil(context!!, service!!).launchPayment(service.paymentMethod!!, service.numericAmounts?.numericTip ?: 0f, service.id)

            // Setting the flag makes onResume keep the progress state when the payment screen
            // returns here.
            isPayConfirmation = true

            buttonPay.isEnabled = true
        }else{
            service?.let { showPayments(it) }
        }
    }

    private fun showPayments(service: Service){

        // Each call adds another observer bound to the view lifecycle. LiveData delivers its
        // current value at once if it has one, and again on every change.
        modelView.paymentAvailable.observe(viewLifecycleOwner, Observer {

            // The dialog reports whether it launched a payment, and that result becomes the
            // pending-confirmation flag.
            val dialogPayments = DialogPayments(context!!, modelView.serviceInProcess?.value?.data) { launched: Boolean ->
                isPayConfirmation = launched
            }


            // Emissions that arrive while the activity is below RESUMED are ignored, so no dialog
            // or alert is shown for them.
            if(activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true){
                when {
                    it?.status == Resource.Status.SUCCESS && it.data != null -> {
                        dialogPayments.showPaymentsDialog(it.data)
                    }
                    else -> {
                        // Falls back to the generic string only when the error has no message.
                        var title = getString(R.string.service_finished_error_getting_payments)
                        if(it?.error?.message != null){
                            title = it.error.message as String
                        }
                        UtilsFunction.showDialogAlert(context, "", title)

                        buttonPay.isEnabled = true
                    }
                }
            }
        })
    }

    // A pending payment takes priority and shows progress. Otherwise the pay button appears only
    // when status is STATUS_FINISHED, paid is exactly false (null hides it) and canbePay is true.
    fun updateUI(status: Int, canbePay: Boolean){
        Log.d("++updateUI", "$isPayConfirmation")
        if(isPayConfirmation){
            textPaymentService.visibility =  View.GONE
            progressBarPayment.visibility = View.VISIBLE
            buttonPay.visibility = View.GONE
        }else{
            if(status == StatusService.STATUS_FINISHED && modelView.serviceInProcess?.value?.data?.paid == false && canbePay){
                buttonPay.visibility = View.VISIBLE
                textPaymentService.text = getString(R.string.service_finished_pay)
                textPaymentService.visibility =  View.VISIBLE
                progressBarPayment.visibility = View.GONE
            }else{
                buttonPay.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mListener?.viewHasChange()
        Log.d("++ONRESUME", "$isPayConfirmation")
        // The flag is consumed once, so a later resume without a new launch shows no progress.
        if(isPayConfirmation){
            textPaymentService.visibility =  View.GONE
            progressBarPayment.visibility = View.VISIBLE
            buttonPay.visibility = View.GONE
        }

        isPayConfirmation = false
    }

    // Implemented by the host activity, which is told when the finish button is tapped.
    interface OnServiceIsFinished{
        fun onFinishServiceButton()
    }


    // Throws on attach if the context lacks either interface, so the fragment can only live in an
    // activity that implements both.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainInterface) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnSearchingTaxiListener")
        }

        if (context is OnServiceIsFinished) {
            mLIsFinished = context
        } else {
            throw RuntimeException("$context must implement OnServiceIsFinished")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

}
