/*
 * First Facebook sign-up screen. It requires the terms checkbox and a valid phone, checks through
 * SingUpModelView that the phone is available, then either asks the host for the promotional-code
 * step or logs in with Facebook directly. A tap on accept runs attempLogin, which validates the
 * field locally. Next, checkPhone builds the full number and observes the model's availability
 * result, and initLoginWithDataFacebook runs on success. The model is shared with the host
 * activity, and the host must implement OnFragmentRegisterFBListener or attaching fails.
 */
package com.fenroLix.view.singup

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker

class RegisterFacebookFragment : Fragment() {
    private var mListener: OnFragmentRegisterFBListener? = null
    var modelView : SingUpModelView ?= null

    /**
     * Activity scope gives this fragment the model that already holds the Facebook Client set by
     * the host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity)?.let { activity ->
            modelView = ViewModelProvider(activity).get(SingUpModelView::class.java)
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_facebook, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initButton()
        setConditionText()
    }

    private fun initButton() {
        requireView().findViewById<Button>(R.id.acceptFbButton)?.let {
            it.setOnClickListener {
                // The tap is refused and the checkbox shows an error until the terms box is
                // ticked.
                if (requireView().findViewById<CheckBox>(R.id.checkLegacyFaceb)?.isChecked!!) {
                    attempLogin()
                } else {
                    requireView().findViewById<CheckBox>(R.id.checkLegacyFaceb)?.error = getString(R.string.sing_up_error_term_conditions)
                }
            }
        }

        requireView().findViewById<CheckBox>(R.id.checkLegacyFaceb)?.let {
            // The error follows the box as it changes, so unticking shows it again without a tap.
            it.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    buttonView.error = null
                } else {
                    buttonView.error = getString(R.string.sing_up_error_term_conditions)
                }
            }
        }
    }

    private fun attempLogin() {
        // Store values at the time of the login attempt.
        val phoneStr = requireView().findViewById<EditText>(R.id.phoneFbEdt)?.text.toString()
        var focusView: View? = null
        // Check for a valid phone
        when {
            // Empty input is checked first so it gets its own message; UtilsFunction.isPhoneValid
            // only sees non-empty input.
            TextUtils.isEmpty(phoneStr) -> {
                requireView().findViewById<TextInputLayout>(R.id.phone_fb_imput)?.error = getString(R.string.sing_up_phone_error)
                focusView = requireView().findViewById<EditText>(R.id.phoneFbEdt)
            }
            !UtilsFunction.isPhoneValid(phoneStr) -> {
                requireView().findViewById<TextInputLayout>(R.id.phone_fb_imput)?.error = getString(R.string.sing_up_invalid_phone)
                focusView = requireView().findViewById<EditText>(R.id.phoneFbEdt)
            }
        }

        // A non-null focusView means validation failed, so focus moves to the phone field and no
        // request is sent.
        if (focusView != null) {
            focusView.requestFocus()
        } else {
            checkPhone()
        }
    }

    private fun checkPhone() {
        // The number is "00" plus the country code plus the typed digits, so code 34 with
        // 612345678 gives 0034612345678.
        val phoneComplete = "00" + requireView().findViewById<CountryCodePicker>(R.id.countryCodeFbSpinner)?.selectedCountryCode + requireView().findViewById<EditText>(R.id.phoneFbEdt)?.text
        // Each call adds a new observer on the LiveData that isAvailablePhone returns, tied to the
        // view lifecycle; any status other than SUCCESS goes to SignUpUtils.showError.
        modelView?.isAvailablePhone(phoneComplete)?.observe(viewLifecycleOwner, Observer  { resource->
            if (resource.status == Resource.Status.SUCCESS) {
                initLoginWithDataFacebook()
            } else {
                SignUpUtils.showError(resource,requireActivity())
            }
        })
    }

    private fun initLoginWithDataFacebook() {
        // The model gets the country code and the local number separately, not the 00-prefixed
        // string used for the check.
        modelView?.let {it->
            it.updateFacebookRequest(requireView().findViewById<CountryCodePicker>(R.id.countryCodeFbSpinner).selectedCountryCode, requireView().findViewById<EditText>(R.id.phoneFbEdt)?.text.toString())

        }
        val config = FenrolixApplication.configurationApp
        // A null config or a false visible_referred logs in right away; otherwise the host shows
        // the promo step, and nothing happens if there is no listener.
        if (config != null && config.visible_referred) {
            if (mListener != null) {
                mListener!!.launchPromoFragment()
            }
        } else {
            modelView?.logginWithFacebook()
        }

    }


    private fun setConditionText() {
        val ssb = SpannableStringBuilder(getString(R.string.sing_up_first_part_conditios))
        // Passing the length before the append makes each span cover only its phrase; a
        // 20-character lead and an 18-character link give a span from 20 to 38.
        addClickableText(ssb, ssb.length, getString(R.string.sing_up_terms_conditions), UtilsFunction.getConditionsTermsURL(), getString(R.string.sing_up_terms_conditions))
        ssb.append(getString(R.string.sing_up_AndThe))
        addClickableText(ssb, ssb.length, getString(R.string.sing_up_privacy), UtilsFunction.getPrivacyURL(), getString(R.string.sing_up_privacy))
        // LinkMovementMethod lets the two spans receive taps.
        requireView().findViewById<TextView>(R.id.legalNoticeFBTextV)?.movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.legalNoticeFBTextV)?.setText(ssb, TextView.BufferType.SPANNABLE)
    }

    private fun addClickableText(ssb: SpannableStringBuilder, startPos: Int, clickableText: String, url: String, title: String) {
        ssb.append(clickableText)
        ssb.setSpan(LinkClickableSpan(url, title, context), startPos, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    interface OnFragmentRegisterFBListener {
        fun launchPromoFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentRegisterFBListener) {
            mListener = context
        } else {
            // Throwing here makes a host without the interface fail as soon as it attaches.
            throw RuntimeException("$context must implement OnOrderNowFragmentListener")
        }
    }

}
