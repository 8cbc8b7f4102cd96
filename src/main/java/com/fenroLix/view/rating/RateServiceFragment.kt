/*
 * Shows the driver of the service held in the host activity's MainModelView and lets the customer
 * rate it with a star bar. Each non-zero rating is sent at once through modelView.sendRating. The
 * bar and the continue button stay locked until the answer comes back, and a failure resets the
 * bar to zero. Continue hands control back to the host through OnServiceRated, which the host must
 * implement.
 */
package com.fenroLix.view.rating

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.main.MainModelView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class RateServiceFragment : Fragment() {
    private var mListener: OnServiceRated? = null
    private lateinit var modelView:MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment reads the same serviceInProcess as the host and
        // its other fragments.
        activity?.let{hostActivity->
            modelView = ViewModelProvider(hostActivity)[MainModelView::class.java]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_rate_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any link of this chain may be null; the name and avatar views then keep what the layout
        // gives them.
        val taxi = modelView.serviceInProcess?.value?.data?.taxi
        Log.d("+SERVICE IN PROCESS", "- A ${modelView.serviceInProcess?.value?.data}")

        val driverName = taxi?.name
        if (!TextUtils.isEmpty(driverName)) requireView().findViewById<TextView>(R.id.taxiDriverName).text = driverName
        if (!TextUtils.isEmpty(taxi?.avatar))
            // If the avatar cannot be loaded, Picasso shows the blank portrait instead.
            Picasso.get().load(taxi?.avatar)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .into(requireView().findViewById<CircleImageView>(R.id.imageDriver))

        // A rating of 0, which includes the reset after a failed send, sends nothing.
        requireView().findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { ratingBar, rating, _ ->
            if (ratingBar.rating>0f){
                // Truncates, so a half star such as 3.5 is sent as 3.
                val rate = ratingBar.rating.toInt()
                requireView().findViewById<TextView>(R.id.textTitleRate).text = UtilsFunction.getRateTitle(context, rate, false)
                // Both controls are locked while the request runs, so a second rating or leaving
                // the screen cannot overlap it.
                requireView().findViewById<ProgressBar>(R.id.progress).show()
                requireView().findViewById<RatingBar>(R.id.ratingBar).isEnabled = false
                requireView().findViewById<Button>(R.id.buttonContinue).isEnabled = false
                // Each accepted change starts a new request. Observing with the view lifecycle
                // means the observer goes away with the view.
                modelView.sendRating(rate).observe(viewLifecycleOwner) {
                    // Unlocked on every answer, whether it succeeded or not.
                    requireView().findViewById<ProgressBar>(R.id.progress).hide()
                    requireView().findViewById<Button>(R.id.buttonContinue).isEnabled = true
                    requireView().findViewById<RatingBar>(R.id.ratingBar).isEnabled = true
                    // A null result counts as a failure too.
                    if (it?.status!=Resource.Status.SUCCESS) {
                        ratingBar.rating=0f
                        context?.longToast(R.string.failed_rate_service)
                    }

                }

            }


        }
        // Continue neither waits for nor requires a rating.
        requireView().findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            mListener?.onServiceFinisgRating()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement OnServiceRated, otherwise attaching fails with a
        // RuntimeException.
        if (context is OnServiceRated) mListener = context
        else throw RuntimeException("$context must implement OnSearchingTaxiListener")
    }

    /**
     * Lets the host decide what follows once the customer taps continue.
     */
    interface OnServiceRated{
        fun onServiceFinisgRating()
    }
}
