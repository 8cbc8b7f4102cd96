/*
 * Shows a passenger's in-progress taxi service once a driver is assigned: driver and car details,
 * payment method, a status title, and buttons to cancel, share and chat. All data comes from the
 * serviceInProcess value of the activity-scoped MainModelView, and the host activity, if it
 * implements MainInterface, gets navigation and layout callbacks through mListener. onViewCreated
 * wires the buttons and the service-list observer, then renders the current state; after that,
 * callers push status changes through the public updateUI, which re-renders title, cancel button,
 * chat, payment and driver info. Cancelling runs long press, then verifyPenalty, then an optional
 * penalty dialog, then the reasons dialog. The unread-chat alert state lives in
 * modelView.lastUnreadCount, so it is shared with the activity rather than kept per view.
 */
package com.fenroLix.view.taxiAcceptedService

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Taxi
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.StatusService
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.chat.ChatListActivity
import com.fenroLix.view.main.MainInterface
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.facebook.FacebookSdk
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class TaxiComingFragment : Fragment() {

    companion object {
        /**
         * The value of updateUI's collapsed argument that makes it report the collapsed bar's
         * height; onViewCreated passes it so the first render also reports that height.
         */
        private const val COLLAPSE_BAR_VISIBLE = 4
    }

    /**
     * Assigned only in onCreate, and only when the fragment has an activity; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var modelView: MainModelView
    /**
     * Set in onAttach only when the host implements MainInterface, and cleared in onDetach; every
     * call goes through ?. so callbacks are dropped while it is null.
     */
    private var mListener: MainInterface? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hostActivity = activity
        if (hostActivity != null) {
            // Scoping the provider to the activity returns the same MainModelView instance the
            // activity and its other fragments get, which is how service data reaches this screen.
            modelView = ViewModelProvider(hostActivity).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_taxi_coming, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both init calls need requireView(), so they cannot move before onViewCreated.
        // initButtons already runs updateButtonChat and stores lastUnreadCount, so the updateUI call
        // just below does not replay the alert for the same count.
        initButtons()
        init()
        // Runs only when a status is already loaded; the driver info and payment method below are
        // still filled in either way.
        modelView.serviceInProcess?.value?.data?.rawStatus?.let { updateUI(it, COLLAPSE_BAR_VISIBLE) }
        initTaxiInfo(modelView.serviceInProcess?.value?.data?.taxi)
        setPaymentMethod()
        // No action on layout changes
        view.findViewById<LinearLayout>(R.id.linear_taxi_coming).viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
        })
    }

    private fun setCollapsedView() {
        // The 300 ms delay gives the bar time to be laid out before its height is read, and 10
        // pixels are added to that height before it goes to the listener.
        UtilsFunction.runDelayedOnUiThread(300) {
            mListener?.setCollapsedHeight(requireView().findViewById<LinearLayout>(R.id.linear_collapsed).height + 10)
        }
    }

    private fun init() {
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and is not
        // stacked when the view is recreated. With 3 services the counter shows 2 more and the
        // add-service link is hidden; with 1 or 0 services, null data, or a non-success status,
        // only the add-service link shows.
        modelView.serviceInProcessList?.observe(viewLifecycleOwner) { listResource ->
            if (listResource != null && listResource.status == Resource.Status.SUCCESS) {
                if (listResource.data != null && listResource.data!!.size > 1) {
                    requireView().findViewById<View>(R.id.linear_request_services).show()
                    requireView().findViewById<TextView>(R.id.num_services).text = (listResource.data!!.size - 1).toString()
                    requireView().findViewById<View>(R.id.linear_new_service).hide() // hide add new service
                } else {
                    requireView().findViewById<View>(R.id.linear_new_service).show() // show add new service
                    requireView().findViewById<View>(R.id.linear_request_services).hide()
                }
            } else {
                requireView().findViewById<View>(R.id.linear_new_service).show() // show add new service
                requireView().findViewById<View>(R.id.linear_request_services).hide()
            }
        }

        requireView().findViewById<Button>(R.id.btn_show_more_services).setOnClickListener {
            mListener?.openListServices()
        }

        requireView().findViewById<Button>(R.id.set_new_service).setOnClickListener {
            mListener?.setNewService()
        }
    }

    /**
     * The name falls back to "..." when there is no payment method. The icon loads only for a
     * non-empty image URL, sized to the ImageView by fit() and replaced by ic_coins on error;
     * otherwise the previous icon stays.
     */
    private fun setPaymentMethod() {
        val paymentMethod = modelView.serviceInProcess?.value?.data?.paymentMethod
        requireView().findViewById<TextView>(R.id.textTypeMethod).text = paymentMethod?.name ?: "..."
        if (paymentMethod?.image != null) {
            if (paymentMethod.image!!.isNotEmpty()) {
                Picasso.get().load(paymentMethod.image).fit().error(R.drawable.ic_coins).into(requireView().findViewById<ImageView>(R.id.imageTypeMethod))
            }
        }
    }

    /**
     * Each text field is overwritten only with a non-empty value, so blank fields keep whatever
     * the layout or an earlier call showed; a null taxi changes nothing. A missing rating makes
     * the star and text INVISIBLE rather than GONE, so their space stays in the layout.
     */
    private fun initTaxiInfo(taxi: Taxi?) {
        if (taxi != null) {
            //name driver
            if (!TextUtils.isEmpty(taxi.name)) {
                requireView().findViewById<TextView>(R.id.taxiNameTextV).text = taxi.name
            }

            //model car
            if (!TextUtils.isEmpty(taxi.model)) {
                requireView().findViewById<TextView>(R.id.taxiCarTextV).text = taxi.model
            }

            //license car
            if (!TextUtils.isEmpty(taxi.license)) {
                requireView().findViewById<TextView>(R.id.taxiLicenseTextV).text = taxi.license
            }

            //plate car
            if (!TextUtils.isEmpty(taxi.plate)) {
                requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV).text = taxi.plate
            }

            //avatar
            if (!TextUtils.isEmpty(taxi.avatar)) {
                Picasso.get().load(taxi.avatar).error(R.drawable.com_facebook_profile_picture_blank_portrait).into(requireView().findViewById<CircleImageView>(R.id.imageAvatarDriver))
            }

            //rating
            if (taxi.rating != null) {
                requireView().findViewById<ImageView>(R.id.ratingStar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).text = taxi.rating.toString()
            } else {
                requireView().findViewById<ImageView>(R.id.ratingStar).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.taxiRatingTExtV).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Sends the share URL built from the service id as plain text through a system chooser; with
     * no service id nothing is started.
     */
    private fun shareService() {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        val serviceId = modelView.serviceInProcess?.value?.data?.id
        if (serviceId != null) {
            share.putExtra(Intent.EXTRA_TEXT, UtilsFunction.generateShareUrl(serviceId))
            share.type = "text/plain"
            this.startActivity(Intent.createChooser(share, getString(R.string.taxicoming_share)))
        }
    }

    /**
     * The penalty dialog appears only when has_penalty is true, a penalty exists and its amount
     * parses as a float above zero. For example, an amount of "2.50" opens the dialog, while "0",
     * "" or "abc" goes straight to the reasons dialog.
     */
    fun verifyPenalty() {
        val hasPenalty: Boolean? = modelView.serviceInProcess?.value?.data?.has_penalty
        if (hasPenalty != null && hasPenalty && modelView.serviceInProcess?.value?.data?.penalty != null) {
            val amount: String? = modelView.serviceInProcess?.value?.data?.penalty?.amount
            if (amount != null && amount.isNotEmpty() && amount.toFloatOrNull() != null && amount.toFloat() > 0) {
                val currency: String? = modelView.serviceInProcess?.value?.data?.penalty?.currency
                showCancellationPenalty(amount, currency!!)
                return
            }
        }
        showFragmentReasons() // show simple cancellation reasons
    }

    /**
     * Touching outside does not close the dialog. Accept opens the reasons dialog and then
     * dismisses this one; Cancel only dismisses, so the service is not cancelled. The message
     * joins part1, a space, the amount, a space, the currency, and part2 with no space before it.
     */
    private fun showCancellationPenalty(amount: String, currency: String) {
        val builder = MaterialDialog.Builder(requireContext()).apply {
            canceledOnTouchOutside(false)
            content(getString(R.string.taxi_comming_penalty_alert_part1) + " " + amount + " " + currency + getString(R.string.taxi_comming_penalty_alert_part2)).contentColor(ContextCompat.getColor(requireContext(), R.color.dark_grey))
            positiveText(requireContext().getString(R.string.alert_dialog_accept_button)).onPositive { dialog: MaterialDialog, which: DialogAction ->
                showFragmentReasons()
                dialog.dismiss()
            }
        }
        builder.negativeText(requireContext().getString(R.string.dialog_button_cancel)).onNegative { dialog: MaterialDialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    private fun initButtons() {
        // A short tap only shows a help toast; cancelling needs a long press.
        requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).setOnClickListener {
            Toast.makeText(context, getString(R.string.waiting_searching_cancel_button_help), Toast.LENGTH_SHORT).show()
        }
        // Returning true marks the long press as consumed, so no click follows it; verifyPenalty
        // is handed to ViewUtils.scaleView as its callback.
        requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).setOnLongClickListener {
            ViewUtils.scaleView(requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState)) {
                verifyPenalty()
            }
            return@setOnLongClickListener true
        }

        //Boton compartir
        requireView().findViewById<ImageButton>(R.id.buttonShare).setOnClickListener {
            shareService()
        }

        //Boton UVR - Call
        val isUvr = modelView.serviceInProcess?.value?.data?.isUvrToCallTaxi ?: false
        if (!isUvr) {
            val phoneTaxi = modelView.serviceInProcess?.value?.data?.taxi?.telephone
            if (TextUtils.isEmpty(phoneTaxi)) {
                requireView().findViewById<Button>(R.id.buttonContact).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<Button>(R.id.buttonContact).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<Button>(R.id.buttonContact).visibility = View.VISIBLE
        }

        //Boton chat
        requireView().findViewById<Button>(R.id.buttonChat).setOnClickListener {
            starChatActivity()
            modelView.lastUnreadCount = 0
        }
        updateButtonChat()

        requireView().findViewById<Button>(R.id.buttonContact).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonContact).setOnClickListener {
            starChatActivity()
            modelView.lastUnreadCount = 0
        }
    }

    /**
     * Passes the current service to the chat screen as a Parcelable extra under
     * "service_application". Zeroing pending_messages on the held service object and hiding the
     * button means a later updateButtonChat run on the same data keeps the chat button hidden.
     */
    private fun starChatActivity() {
        val chatIntent = Intent(activity, ChatListActivity::class.java)
        chatIntent.putExtra("service_application", modelView.serviceInProcess?.value?.data as Parcelable?)
        startActivity(chatIntent)
        modelView.serviceInProcess?.value?.data?.chat?.pending_messages = 0
        requireView().findViewById<Button>(R.id.buttonChat).visibility = View.GONE
    }

    /**
     * The dialog is shown under the tag "dialogCancelation" only while the fragment is resumed and
     * not being removed; the resume check keeps its transaction from being committed after state
     * has been saved, which would throw.
     */
    private fun showFragmentReasons() {
        val activity = activity
        if ((activity == null || !activity.isFinishing) && isResumed && !isRemoving && fragmentManager != null) {
            val ft: FragmentTransaction = fragmentManager!!.beginTransaction()
            CancelationReasonDialogFragment().show(ft, "dialogCancelation")
        }
    }

    /**
     * Only statuses 1, 2, 6, 7, 10, 11 and 12 change the title. Status 11 also plays the alert, 7
     * and 12 always hide cancel, and 6, 10 and 11 follow the cancellable flag. Chat and payment
     * are refreshed for every status, and the collapsed height only when collapsed equals
     * COLLAPSE_BAR_VISIBLE.
     */
    fun updateUI(status: Int, collapsed: Int) {
        when (status) {
            StatusService.STATUS_PENDING, StatusService.STATUS_PROCESING -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)?.text = UtilsFunction.getTitleStatusService(status, context)
            }
            StatusService.STATUS_CONFIRMED -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)?.text = UtilsFunction.getTitleStatusService(status, context)
                if (modelView.serviceInProcess?.value?.data?.cancellable == true) {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.GONE
                }
            }
            StatusService.STATUS_WAITING_PASSENGER -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)?.text = UtilsFunction.getTitleStatusService(status, context)
                if (modelView.serviceInProcess?.value?.data?.cancellable == true) {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.GONE
                }
            }
            // Unlike the chat alert, this sound is not deduplicated: it plays on every updateUI
            // call that carries this status.
            StatusService.STATUS_ABSENT_PASSENGER -> {
                startSoundAlert()
                requireView().findViewById<TextView>(R.id.titleTaxiState)?.text = UtilsFunction.getTitleStatusService(status, context)
                if (modelView.serviceInProcess?.value?.data?.cancellable == true) {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.GONE
                }
            }
            StatusService.STATUS_IN_PROCESS, StatusService.STATUS_WAITING_TAXI_CONFIRMATION -> {
                requireView().findViewById<TextView>(R.id.titleTaxiState)?.text = UtilsFunction.getTitleStatusService(status, context)
                requireView().findViewById<FloatingActionButton>(R.id.buttonCancelServiceTaxiState).visibility = View.GONE
            }
            else -> {
                //Empty
            }
        }
        // These refreshes run for every status, including ones the when ignores, so chat, payment
        // and driver data stay current even when the title does not change.
        updateButtonChat()
        setPaymentMethod()
        initTaxiInfo(modelView.serviceInProcess?.value?.data?.taxi)
        if (collapsed == COLLAPSE_BAR_VISIBLE) {
            setCollapsedView()
        }
    }

    private fun updateButtonChat() {
        val unreadCount = modelView.serviceInProcess?.value?.data?.chat?.pending_messages
        if (unreadCount != null && unreadCount > 0) {
            requireView().findViewById<Button>(R.id.buttonChat).visibility = View.VISIBLE
            // Fades the button from opaque to transparent over 1000 ms and back again, repeating
            // until clearAnimation; each refresh starts a new animation in place of the running
            // one.
            val anim: Animation = AlphaAnimation(1.0f, 0.0f)
            anim.duration = 1000
            anim.interpolator = LinearInterpolator()
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            requireView().findViewById<Button>(R.id.buttonChat).startAnimation(anim)
            // The sound plays only when the unread count grows past the last count seen. For
            // example, if lastUnreadCount is 2 and the new count is 3, it plays once and stores 3, and
            // later refreshes with 3 stay silent.
            if (unreadCount > modelView.lastUnreadCount) {
                startSoundAlert()
            }
            // The count is stored even when it drops. For example, going from 5 to 2 stores 2, so
            // a later count of 3 plays the alert again.
            modelView.lastUnreadCount = unreadCount
        } else {
            requireView().findViewById<Button>(R.id.buttonChat).clearAnimation()
            requireView().findViewById<Button>(R.id.buttonChat).visibility = View.GONE
        }
    }

    /**
     * Plays the default notification sound using the application context from FacebookSdk. Any
     * exception, such as from a missing ringtone, is printed and swallowed, so the alert never
     * interrupts the UI update that called it.
     */
    private fun startSoundAlert() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(FacebookSdk.getApplicationContext(), notification).play()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tells the host the visible content changed each time this fragment comes back to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        if (mListener != null) {
            mListener!!.viewHasChange()
        }
    }

    override fun onPause() {
        super.onPause()
        // The chat button shows again only when updateButtonChat next runs, for example from
        // updateUI, and finds pending messages.
        requireView().findViewById<Button>(R.id.buttonChat).visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement MainInterface leaves mListener null, so the list,
        // new-service, collapse and viewHasChange callbacks do nothing.
        if (context is MainInterface) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
