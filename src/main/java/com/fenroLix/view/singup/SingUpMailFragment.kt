/*
 * Collects a phone number, a country and a repeated e-mail, checks them locally, then asks
 * SingUpModelView whether the mail and phone are available. The continue click drives the flow: it
 * clears old errors, runs the checks in order, shows progress and observes the returned result. On
 * success the host activity, which must implement OnFragmentSingUpListener, is told to move on. On
 * error, SignUpUtils shows a dialog.
 */
package com.fenroLix.view.singup

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.fragment_mail_sing_up.*

class SingUpMailFragment : Fragment() {

    // Set in onAttach. It receives the continue callback.
    private var mListener: OnFragmentSingUpListener? = null
    // Assigned in onViewCreated and force-unwrapped in checkFields. It is only read from the click
    // handler, so it is set by then.
    var  modelView : SingUpModelView?=null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mail_sing_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setModelView()
    }

    private fun initView() {
        // The checks stop at the first failure, so each click shows at most one error. For
        // example, an empty phone with mismatched e-mails shows only the phone error.
        requireView().findViewById<Button>(R.id.continueButton).setOnClickListener {
            clearErrors()
            // clearErrors switched error display off, so it is turned back on before the checks.
            phone_fb_imput.isErrorEnabled = true
            if (TextUtils.isEmpty(phone_edt.text.toString())) {
                phone_fb_imput.error = getString(R.string.sing_up_phone_error)
            } else if (!UtilsFunction.isPhoneValid(phone_edt.text.toString())) {
                phone_fb_imput.error = getString(R.string.sing_up_invalid_phone)
            } else if (!UtilsFunction.isEmailValid(email_edt.text.toString())) {
                emailRememberImput.error = getString(R.string.sing_up_invalid_mail)
            } else if (!emailsAreEquals()) {
                email_repeat_imput.error = getString(R.string.sing_up_error_mail)
            } else {
                // The observer in checkFields hides the progress again when a result arrives.
                showProgress(true)
                checkFields()
            }
        }
        setHelpText()
    }

    private fun setHelpText() {
        val helpText = SpannableStringBuilder(getString(R.string.login_help))
        val clickableSpan = LinkClickableSpan(UtilsFunction.getHelpLoginURL(), getString(R.string.login_help), context)
        // The span covers the whole label, so any tap on it opens the help URL.
        helpText.setSpan(clickableSpan, 0, helpText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, taps would not reach the clickable span.
        hepButton.movementMethod = LinkMovementMethod.getInstance()
        hepButton.text = helpText
    }

    private fun showProgress(progress: Boolean) {
        if (progress) {
            lyProgress.visibility = View.VISIBLE

        } else {
            lyProgress.visibility = View.GONE
        }

    }

    private fun clearErrors() {
        phone_fb_imput.error = null
        emailRememberImput.error = null
        email_repeat_imput.error = null
        phone_fb_imput.isErrorEnabled = false

    }

    private fun emailsAreEquals(): Boolean {
        return email_edt.text.toString() == email_repeat_edt.text.toString()
    }

    private fun setModelView() {
        modelView = ViewModelProvider(this).get(SingUpModelView::class.java)
    }

    private fun checkFields() {
        // Builds the number sent for the check. For example, "00" plus "34" plus "600123456" gives
        // "0034600123456". The listener gets the raw number and country name code instead.
        val phoneComplete = "00" + countryCodeFbSpinner.selectedCountryCode + phone_edt.text
        val mail = email_edt.text.toString()
        // Tied to the view lifecycle owner, so the observer stops when the fragment's view is
        // destroyed.
        modelView!!.isAvailableMailPhone(mail, phoneComplete)?.observe(this.viewLifecycleOwner, Observer {
            showProgress(false)
            // Any other outcome, such as success with null data, only hides the progress.
            if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                mListener?.onClickContinueButton(email_edt.text.toString(), phone_edt.text.toString(), countryCodeFbSpinner.selectedCountryNameCode)
            } else if (it?.status == Resource.Status.ERROR) {
                SignUpUtils.showError(it, activity!!)
            }
        })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that lacks the listener interface fails at once with a RuntimeException.
        if (context is OnFragmentSingUpListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnOrderNowFragmentListener")
        }
    }

}
