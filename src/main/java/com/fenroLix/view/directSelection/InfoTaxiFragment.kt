/*
 * Shows the details of the taxi held in the activity's MainModelView and lets the user close or
 * confirm it. The view model comes from the activity, so this screen shows the taxi set by other
 * screens of that activity, read once when the view is created. Closing tells the host false and
 * then clears the selection in the model. Selecting confirms in the model and then tells the host
 * true. The host must implement OnTaxiInfoListener, or attaching throws.
 */
package com.fenroLix.view.directSelection

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.view.main.MainModelView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

class InfoTaxiFragment : Fragment() {

    private var listener: OnTaxiInfoListener? = null
    /**
     * Set only in onCreate, and only when an activity is present; any later use while it is unset
     * throws.
     */
    lateinit var modelView: MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info_taxi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInformation()

        view.findViewById<ImageButton>(R.id.buttonCloseTaxi).setOnClickListener {
            listener?.onTaxiSelected(false)
            modelView.setTaxiSelected(null)
        }

        view.findViewById<Button>(R.id.buttonSelecTaxi).setOnClickListener {
            // The model confirms the taxi before the host hears of it.
            modelView.confirmTaxi()
            listener?.onTaxiSelected(true)
        }
    }

    private fun initInformation() {
        // A null taxi leaves the layout untouched, and later changes to the taxi do not refresh
        // this view.
        modelView.taxi.value?.let {
            // TextUtils.isEmpty treats null as empty, so a missing or blank field keeps the
            // layout's own text.
            if (!TextUtils.isEmpty(it.name))
                view?.findViewById<TextView>(R.id.taxiNameTextV2)?.text = it.name

            if (!TextUtils.isEmpty(it.model))
                view?.findViewById<TextView>(R.id.taxiCarTextV2)?.text =
                    it.model

            if (!TextUtils.isEmpty(it.license))
                view?.findViewById<TextView>(R.id.taxiLicenseTextV2)?.text =
                    it.license

            if (!TextUtils.isEmpty(it.plate))
                view?.findViewById<TextView>(R.id.taxiCarRegistrationTextV2)?.text =
                    it.plate

            if (!TextUtils.isEmpty(it.avatar))
                // If the image fails to load, Picasso shows the blank portrait instead.
                view?.findViewById<CircleImageView>(R.id.imageAvatarDriver2)?.let { avatar ->
                    Picasso.get().load(it.avatar)
                        .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                        .into(avatar)
                }

            if (!TextUtils.isEmpty(it.extraOptionsDescription))
                view?.findViewById<TextView>(R.id.textExtraOptions)?.let { text ->
                    text.visibility = View.VISIBLE
                    text.text = it.extraOptionsDescription
                }
            else
                view?.findViewById<TextView>(R.id.textExtraOptions)?.visibility = View.GONE

            // With no rating, INVISIBLE rather than GONE keeps the rating's space in the layout.
            it.rating?.let { rating ->
                view?.findViewById<ImageView>(R.id.ratingStar2)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.taxiRatingTExtV2)?.let { ratingT ->
                    ratingT.visibility = View.VISIBLE
                    ratingT.text = rating.toString()
                }

            } ?: run {
                view?.findViewById<ImageView>(R.id.ratingStar2)?.visibility = View.INVISIBLE
                view?.findViewById<TextView>(R.id.taxiRatingTExtV2)?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTaxiInfoListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so that later clicks do not reach an activity that has gone.
        listener = null
    }


    interface OnTaxiInfoListener {
        fun onTaxiSelected(confirm: Boolean)
    }
}
