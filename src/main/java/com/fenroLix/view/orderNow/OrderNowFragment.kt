/*
 * Runs the order screen for a ride request from an activity-scoped MainModelView. It observes the
 * driver message, the fare estimate, the services in process, the taxi and the customer's
 * payments, and redraws labels, info banners and buttons from them. Both order paths go through
 * checkCredit, which compares _credit (set in setPaymentMethod) with _fare (set in setFareText)
 * before going on. Ordering now disables the button and calls the host's onButtonOrderNow.
 * Scheduling goes validateScheduled, then the date picker, then setDate, then the time picker,
 * then setTime, which accepts only a future moment.
 */
package com.fenroLix.view.orderNow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Info
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.main.MainInterface
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.orderNow.schedule.DatePickerDialog
import com.fenroLix.view.orderNow.schedule.ListenerSchedule
import com.fenroLix.view.orderNow.schedule.MyTimePickerDialog
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.widget.TipView
import com.squareup.picasso.Picasso

import java.util.Calendar

/**
 * Implements ListenerSchedule because both pickers get this fragment as their target and report
 * back through setDate and setTime.
 */
class OrderNowFragment : Fragment(), ListenerSchedule {
    /**
     * Taken from the host activity's ViewModelProvider, so it lives as long as the activity rather
     * than this fragment's view.
     */
    private lateinit var modelView: MainModelView
    /**
     * Set in onAttach only when the host implements the interface; while null, calls through it
     * are skipped.
     */
    private var mListenerOrderNow: OnOrderNowFragmentListener? = null
    private var mListenerMain: MainInterface? = null
    /**
     * Credit of the default payment method; stays null until payments arrive, and then checkCredit
     * skips the credit comparison.
     */
    private var _credit: Float? = null
    /**
     * Fare as a float including the current tip, or null when no fare is known; read by
     * checkCredit.
     */
    private var _fare: Float? = null
    /**
     * Last successful fare response, kept so a tip change can redraw the fare. A later failed
     * response does not overwrite it.
     */
    private var fareResponse: Resource<FareResponse>? = null
    /**
     * Date picked in setDate and held until setTime; setTime casts these with as Int, so setDate
     * must run first.
     */
    private var yearSchedule: Int? = null
    private var monthSchedule: Int? = null
    private var daySchedule: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.run { modelView = ViewModelProvider(this)[MainModelView::class.java] }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_now, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-empty message is shown on the button. Null or empty restores the default label,
        // since TextUtils.isEmpty treats null as empty.
        modelView.messageToDriver.observe(viewLifecycleOwner) {
            if (it != null && !TextUtils.isEmpty(it)) {
                requireView().findViewById<Button>(R.id.buttonMessageDriver).text = it
            } else {
                if (TextUtils.isEmpty(it)) {
                    requireView().findViewById<Button>(R.id.buttonMessageDriver)
                        .text = getString(R.string.order_now_message)
                }
            }
        }
        // Each fare update is drawn with a tip of 0.
        modelView.fare.observe(viewLifecycleOwner) { setFareText(it, 0F) }
        initButtons()
        init()

        //Insentivator
        if (modelView.selectedAgrupation?.tipIncentive == true) {
            requireView().findViewById<RelativeLayout>(R.id.incentivatorLayout).visibility =
                View.VISIBLE
            if (modelView.serviceApplication.tip > 0.0){
                requireView().findViewById<TipView>(R.id.incentivatorView)
                    .initTip(modelView.serviceApplication.tip, true)
                // Read only for the debug log line below.
                val tip = modelView.serviceInProcess?.value?.data?.numericAmounts?.numericTip
                Log.d("++SERVICE", "INIT $tip")
            }

        } else requireView().findViewById<RelativeLayout>(R.id.incentivatorLayout).visibility =
            View.GONE

    }

    private fun init() {
        // Every layout pass of the order panel is reported to the main host through viewHasChange.
        requireView().findViewById<LinearLayout>(R.id.linear_order_now)
            .viewTreeObserver
            .addOnGlobalLayoutListener {
                mListenerMain?.viewHasChange()
            }

        // The list may be null, and then no observer is added. The counter panel shows only for a
        // successful, non-empty list; loading, error, null or empty all hide it.
        modelView.serviceInProcessList?.observe(viewLifecycleOwner) {
            if (it != null && it.status == Resource.Status.SUCCESS && it.data != null && it.data.isNotEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.linear_request_services).show()
                requireView().findViewById<TextView>(R.id.num_services).text =
                    it.data.size.toString()
            } else requireView().findViewById<RelativeLayout>(R.id.linear_request_services).hide()
        }
        requireView().findViewById<Button>(R.id.btn_show_more_services).setOnClickListener {
            mListenerMain?.openListServices()
        }
    }

    /**
     * Only a successful response with data is stored and pushed to the model, even when its fare
     * is null. Any other state shows the not-available text and hides the info list. It leaves
     * fareResponse and the fare info button as they were.
     */
    private fun setFareText(fare: Resource<FareResponse>?, tip: Float) {
        if (fare != null && fare.status === Resource.Status.SUCCESS && fare.data != null) {
            this.fareResponse = fare
            modelView.setFare(fare.data.fare)
            if (fare.data.fare != null) {
                // The tip passed in is folded into both the float used by checkCredit and the
                // displayed string.
                _fare = UtilsFunction.getFareFloat(fare.data.fare, tip)
                requireView().findViewById<TextView>(R.id.textAbailableFare).text =
                    modelView.getStringFare(fare.data.fare, tip)
            } else {
                _fare = null
                requireView().findViewById<TextView>(R.id.textAbailableFare).text =
                    getString(R.string.not_abailable_info)
            }
            if (TextUtils.isEmpty(fare.data.time) || TextUtils.isEmpty(fare.data.distance)) {
                requireView().findViewById<TextView>(R.id.texTime).text =
                    getString(R.string.not_abailable_info)
            } else {
                // For example, distance "5 km" and time "10 min" show as " 5 km - 10 min".
                requireView().findViewById<TextView>(R.id.texTime).text =
                    " " + fare.data.distance + " - " + fare.data.time
            }
            if (fare.data.fare?.info != null) {
                requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.VISIBLE
                addInfo(fare.data.fare.info)
            } else {
                requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
            }
            // The breakdown button needs both a breakdown and an info list.
            if (fare.data.fare?.breakdown != null && fare.data.fare.info != null)
                requireView().findViewById<ImageButton>(R.id.buttonFareInfo).visibility =
                    View.VISIBLE
            else
                requireView().findViewById<ImageButton>(R.id.buttonFareInfo).visibility = View.GONE
        } else {
            _fare = null
            requireView().findViewById<TextView>(R.id.textAbailableFare).text =
                getString(R.string.not_abailable_info)
            requireView().findViewById<TextView>(R.id.texTime).text =
                getString(R.string.not_abailable_info)
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
        }
    }

    /**
     * Clears the container, then inflates one item per entry and tints it by type. A null or
     * unrecognised type keeps the layout's default colours. An empty list hides the container,
     * even though setFareText has just made it visible.
     */
    private fun addInfo(listInfo: ArrayList<Info>) {
        requireView().findViewById<LinearLayout>(R.id.linearInfo).removeAllViews()
        if (listInfo.size > 0) {
            for (info in listInfo) {
                // Inflated with no parent, so addView gives the item default layout params.
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.item_info, null, false)
                val text = view.findViewById<TextView>(R.id.item_text_info)
                text.text = info.value
                if (info.type != null) when (info.type) {
                    "success" -> {
                        text.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.type_success
                            )
                        )
                    }
                    "danger" -> {
                        text.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.type_danger
                            )
                        )
                    }
                    "primary" -> {
                        // The primary type also switches the text to white.
                        text.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.type_primary
                            )
                        )
                        text.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                android.R.color.white
                            )
                        )
                    }
                    "info" -> {
                        text.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.type_info
                            )
                        )
                    }
                    "warning" -> {
                        text.setBackgroundColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.type_warning
                            )
                        )
                    }
                    else -> {}
                }
                requireView().findViewById<LinearLayout>(R.id.linearInfo).addView(view)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
        }
    }

    private fun initButtons() {
        requireView().findViewById<Button>(R.id.buttonMessageDriver).setOnClickListener { showMessageFragmentDialog() }
        // Registers the taxi observer that enables or disables the extras button.
        disableButtonExtras()
        // With no extras the button is INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if (modelView.extrasToShow.isEmpty()) requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).visibility =
            View.INVISIBLE
        else {

            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).visibility =
                View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras)
                .setOnClickListener {
                    val ft = childFragmentManager.beginTransaction()
                    val dialogFragment = ExtraOptionsListDialogFragment()
                    dialogFragment.show(ft, "dialog")

                }

        }
        requireView().findViewById<Button>(R.id.paymentMethodButton).setOnClickListener {
            val i = Intent(activity, PaymentMethodsActivity::class.java)
            // The whole serviceApplication goes to the payment screen under the
            // "service_application" key.
            i.putExtra("service_application", modelView.serviceApplication)
            startActivity(i)
        }

        requireView().findViewById<Button>(R.id.buttonOrderNow)
            .setOnClickListener { checkCredit(false) }
        // Scheduling is hidden only when the agrupation id is the empty string. A null agrupation
        // compares unequal, so the button stays visible.
        if (modelView.selectedAgrupation?.id == "") requireView().findViewById<ImageButton>(R.id.buttonSchedule).visibility =
            View.GONE
        else {
            requireView().findViewById<ImageButton>(R.id.buttonSchedule).visibility =
                View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.buttonSchedule)
                .setOnClickListener { checkCredit(true) }
        }
        requireView().findViewById<ImageButton>(R.id.buttonIncentivatorInfo)
            .setOnClickListener { showWebView() }
            
        // Step and currency are set only when tipStep is above 0 and a currency is present;
        // otherwise TipView keeps its own defaults.
        modelView.selectedAgrupation?.let {
            if (it.tipStep > 0){
                if(!TextUtils.isEmpty(it.currency)){
                        requireView().findViewById<TipView>(R.id.incentivatorView).apply {
                            setStepAmount(it.tipStep)
                            setCurrency(it.currency!!)
                        }
                    }
            }
        }
        // Each tip change is stored on serviceApplication and the last good fare is redrawn with
        // it. With no fare yet, setFareText shows the not-available texts.
        requireView().findViewById<TipView>(R.id.incentivatorView).onTipChanged {
            modelView.serviceApplication.tip = it
            setFareText(fareResponse, it)

        }
        requireView().findViewById<TextView>(R.id.textView23).text =
            "${getString(R.string.ordernow_tip)}:"
        requireView().findViewById<ImageButton>(R.id.buttonFareInfo).setOnClickListener {
            val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
            // The dialog is opened in summary mode through the "detail" argument set to false.
            val newFragment = InfoFareDialogFragment()
            val bundle = Bundle()
            bundle.putBoolean("detail", false)
            newFragment.arguments = bundle
            newFragment.show(fragmentTransaction, "dialogFare")
        }
    }

    /**
     * When both values are known the credit must cover the fare: credit 10.0 against fare 12.5
     * shows the alert, while 15.0 goes on. When either value is null the request goes ahead
     * unchecked.
     */
    private fun checkCredit(shedule:Boolean) {
        if (_credit != null && _fare != null) {
            if (_credit!! >= _fare!!) {
                if (shedule)
                    validateScheduled()
                else askService()
            } else
                UtilsFunction.showDialogAlert(
                    requireContext(),
                    getString(R.string.taxicoming_message),
                    getString(R.string.message_credit_monedero)
                )
        } else{
            if (shedule)
                validateScheduled()
            else askService()
        }
    }

    private fun validateScheduled() {
        // When the fare carries a scheduled amount, it is shown formatted in the fare's currency,
        // and the date picker opens from the dialog's callback. Otherwise the date picker opens at
        // once.
        if (fareResponse!=null && fareResponse!!.data !=null && fareResponse!!.data?.fare?.scheduled != null){
            UtilsFunction.showDialogAlert(context, "", "${getString(R.string.ordernos_schedule_fare_dialog)}  ${UtilsFunction.getStringFormattedCurrency(fareResponse!!.data?.fare!!.currency, fareResponse!!.data?.fare?.scheduled?.toFloat())}",true){
                showDatePicker()
            }


        }else
            showDatePicker()
    }

    private fun askService() {
        // When the agrupation requires a reference, an empty or null driver message stops the
        // request with a toast.
        if (modelView.selectedAgrupation?.referenceRequired == true){
            if (TextUtils.isEmpty(modelView.messageToDriver.value)){
                Toast.makeText(context, R.string.oreder_now_reference_required, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Disabled before notifying the host so repeated taps cannot send the request twice;
        // nothing in this class enables it again.
        requireView().findViewById<Button>(R.id.buttonOrderNow).isEnabled = false
        mListenerOrderNow?.onButtonOrderNow()
    }

    private fun disableButtonExtras() {
        // Extras can be changed only while the model holds no taxi.
        modelView.taxi.observe(viewLifecycleOwner) {
            requireView().findViewById<ImageButton>(R.id.buttonOptionsExtras).isEnabled =
                it == null
        }
    }

    private fun showWebView() {
        // Opens the help link only when one is set and the fragment is still attached.
        val url = modelView.selectedAgrupation?.tipIncentiveHelpLink
        if (url != null && activity != null)
            UtilsFunction.openBrowser(activity!!, url)
    }

    private fun showDatePicker(){
        val datePicker = DatePickerDialog()
        // Request code 0 marks the date picker and 1 the time picker. Both are shown in the parent
        // fragment manager and call back into this fragment.
        datePicker.setTargetFragment(this, 0)
        datePicker.show(fragmentManager!!, "Date picker")
    }

    private fun showTimePicker(){
        val timePicker = MyTimePickerDialog()
        timePicker.setTargetFragment(this,1)
        timePicker.show(fragmentManager!!, "Time picker")
    }

    private fun showMessageFragmentDialog() {

        val ft = fragmentManager!!.beginTransaction()
        val dialogFragment = MessageToDriverFragment()
        // The message editor is shown full screen through the Dialog_FullScreen style.
        dialogFragment.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen)
        dialogFragment.show(ft, "dialog")

    }

    /**
     * The host context can fill either listener, both, or neither.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnOrderNowFragmentListener) {
            mListenerOrderNow = context
        }
        if (context is MainInterface) {
            mListenerMain = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach so later callbacks do not reach a detached activity.
        mListenerOrderNow = null
        mListenerMain = null
    }

    interface OnOrderNowFragmentListener {
        /**
         * Called when ordering now and after a valid scheduled time is set.
         */
        fun onButtonOrderNow()
    }

    override fun setDate(year: Int, month: Int, day: Int) {
        yearSchedule = year
        monthSchedule = month
        daySchedule = day
        // The time picker opens only after a date has been picked.
        showTimePicker()
        Log.d("++SCHEDULE", "DAY$day")
    }

    override fun setTime(hour: Int, minute: Int) {
        // Seconds and milliseconds are left at the current time. The schedule calendar is created
        // before the one for now, so picking the current minute (now 10:30:45, picked 10:30) gives
        // a time not later than now, and it is rejected.
        val scheduleCal = Calendar.getInstance()
        val todayCalendar = Calendar.getInstance()
        // The month goes straight to Calendar.MONTH, so it must already be in Calendar's
        // numbering.
        scheduleCal.set(Calendar.MONTH, monthSchedule as Int)
        scheduleCal.set(Calendar.DAY_OF_MONTH, daySchedule as Int)
        scheduleCal.set(Calendar.YEAR, yearSchedule as Int)
        scheduleCal.set(Calendar.HOUR_OF_DAY, hour)
        scheduleCal.set(Calendar.MINUTE, minute)
        // Only a strictly future moment is accepted; anything else shows a toast and leaves the
        // schedule button enabled.
        if (scheduleCal.timeInMillis > todayCalendar.timeInMillis) {
            // The schedule button is disabled, the chosen values are handed to the model, and the
            // host is then notified just as for ordering now.
            requireView().findViewById<ImageButton>(R.id.buttonSchedule).isEnabled = false
            modelView.scheduleSerice(
                yearSchedule as Int,
                monthSchedule as Int,
                daySchedule as Int,
                hour,
                minute
            )
            mListenerOrderNow?.onButtonOrderNow()
        } else {
            Toast.makeText(context, getString(R.string.time_picker_invalid_date), Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The observer added on an earlier resume is removed first, so only one runs per update.
        modelView.paymentsAvailablesForCustomer.removeObservers(this)
        // Observed with the fragment itself as owner rather than the view lifecycle, which is why
        // the removal above is needed on each resume.
        modelView.paymentsAvailablesForCustomer.observe(this) { r: Resource<PaymentsAvailableForCustomer>? ->
            if (r != null && r.status === Resource.Status.SUCCESS && r.data != null) {
                // The first payment marked default is applied. When none is default, the button
                // and _credit keep their previous state.
                for (p in r.data.payments) {
                    if (p.default) {
                        setPaymentMethod(p)
                        break
                    }
                }
            }
        }
    }

    private fun setPaymentMethod(p: Payment) {
        // This credit is what checkCredit compares against the fare.
        _credit = p.credit
        val button = requireView().findViewById<Button>(R.id.paymentMethodButton)
        button.show()
        requireView().findViewById<Button>(R.id.paymentMethodButton).text = p.name
        // The image loads only when a non-empty link is present and falls back to ic_coins on
        // error; otherwise the previous image remains.
        if (p.image != null && p.image.isNotEmpty()) Picasso.get().load(p.image).fit()
            .error(R.drawable.ic_coins).into(requireView().findViewById<ImageView>(R.id.imageTypeMethod))
    }

}
