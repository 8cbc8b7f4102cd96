/*
 * Shows a club presentation image with a seven-second on-screen countdown, and tells the host when
 * the ad is done. Once the view exists, init hides the counter, loads the image from the app
 * configuration, wires the continue button and starts the timer, which shows the counter again.
 * Either the button or the end of the timer calls OnFinishAds on the host, if the host implements
 * it. The timer is cancelled when the view is destroyed.
 */
package com.fenroLix.view.club

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show

class ViewAdsClubFragment : Fragment() {

    interface OnFinishAds {
        fun onFinishAds()
    }

    var counter: CountDownTimer? = null
    var listener: OnFinishAds? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, so the ad ends
        // without any notice.
        if (context is OnFinishAds)
            listener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ads_club, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init() {
        requireView().findViewById<LinearLayout>(R.id.linear_count_ads).hide()
        // With no configuration, no club or no image, the URL falls back to an empty string.
        val url = FenrolixApplication.configurationApp?.plusClub?.presentationImage ?: ""

        Glide.with(this).load(url).transition(
            GenericTransitionOptions.with(android.R.anim.fade_in)
        ).into(requireView().findViewById<ImageView>(R.id.image_ads))

        requireView().findViewById<Button>(R.id.continue_ads).setOnClickListener {
            // Cancelling first stops the timer's onFinish from reporting the end a second time.
            counter?.cancel()
            listener?.onFinishAds()
        }
        counterAds()
    }

    private fun counterAds() {
        val time = 7000L
        val countDown = 1000L
        requireView().findViewById<LinearLayout>(R.id.linear_count_ads).show()
        counter = object : CountDownTimer(time, countDown) {
            override fun onFinish() {
                listener?.onFinishAds()
            }

            override fun onTick(millisUntilFinished: Long) {

                // Shows whole seconds left by integer division, so 6950 ms shows 6; the modulo has
                // no effect below a minute.
                requireView().findViewById<TextView>(R.id.counter_ads).text = "${millisUntilFinished / 1000 % 60}"
            }
        }.start()
    }

    override fun onDestroyView() {
        // The countdown ends with the view, so no tick reads a gone view and no finish reaches
        // the host after the user has left.
        counter?.cancel()
        super.onDestroyView()
    }
}
