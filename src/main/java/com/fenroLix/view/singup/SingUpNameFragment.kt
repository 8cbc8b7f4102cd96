/*
 * Runs the sign-up form step that collects a name, a password and its repeat, a company flag and
 * acceptance of the legal terms. The fragment arguments go to an activity-scoped SingUpModelView.
 * That model's LiveData then drive the displayed email, the progress overlay, the success callback
 * and an error dialog. On a valid submit, the form is stored in the model. Then either the host is
 * told to show the promo screen or signUp starts at once. The host activity must implement
 * OnFragmentSingUpListener, which onAttach enforces.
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

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.fragment_other_sing_up.*

class SingUpNameFragment : Fragment() {

    // Obtained from ViewModelProvider(activity), so every fragment of the same activity that asks
    // for SingUpModelView shares this instance and its registration data.
    var modelView: SingUpModelView? = null
    private var mListener: OnFragmentSingUpListener? = null

    companion object {
        const val ARG_MAIL = "email"
        const val ARG_PHONE = "phone"
        const val ARG_COUNTRY_CODE = "country_code"

        /**
         * mail is stored under ARG_MAIL and phone under ARG_PHONE, so the caller must pass the
         * email first and the phone second.
         */
        fun newInstance(mail: String, phone: String, countryCode: String): SingUpNameFragment {
            val fragment = SingUpNameFragment()
            val args = Bundle()
            args.putString(ARG_MAIL, mail)
            args.putString(ARG_PHONE, phone)
            args.putString(ARG_COUNTRY_CODE, countryCode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_other_sing_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: initView dereferences modelView with !!, so it must already be set here.
        setModelView()
        initView()
    }

    private fun setModelView() {
        activity?.let {
            modelView = ViewModelProvider(it).get(SingUpModelView::class.java)
        }
        // Hands the email, phone and country code from newInstance to the shared model.
        modelView?.setExtras(arguments)
    }

    private fun initView() {
        setConditionText()
        // Observers are bound to viewLifecycleOwner, so they detach with the view and are
        // registered again when the view is recreated.
        modelView!!.mailClient.observe(viewLifecycleOwner, { mail ->
            userMailTextView.text = mail
        })
        modelView!!.showProgress.observe(viewLifecycleOwner, {
            showProgress(it)
        })
        modelView!!.registerOk.observe(viewLifecycleOwner, {
            // Only a true value navigates, passing 0 and the phone held in the model's
            // registration data.
            if (it)         mListener?.onRegistrationSuccessfull(0, modelView?.registrationData?.phone)
        })
        modelView!!.registerError.observe(viewLifecycleOwner, {
            // Falls back to the literal "Error" when the reported error has no message.
            val message: String = it.message ?: "Error"
            MaterialDialog.Builder(context!!)
                .title("Error")
                .content(message)
                .positiveText(getString(R.string.alert_dialog_accept_button))
                .show()
        })
        singUpButton.setOnClickListener {
            // Resets only the three text inputs; the terms checkbox error is managed by its own
            // change listener below.
            clearErrors()
            // The checks run in order and stop at the first failure, so one click flags one field.
            // For example, an empty name plus mismatched passwords shows only the name error.
            if (TextUtils.isEmpty(nameEditext.text.toString())) {
                nameTextimput.error = getString(R.string.sing_up)
            } else if (TextUtils.isEmpty(passwordEditext.text.toString())) {
                passwordTextimput.error = getString(R.string.sing_up)
            } else if (!checkPasswordAreEquals()) {
                repeatPassTextimput.error = getString(R.string.sing_up_password_error)
            } else if (!checkPrivacy.isChecked) {
                checkPrivacy.error = getString(R.string.sing_up_error_term_conditions)
            } else {
                // Both branches first store the form in the model. They differ only in whether
                // signUp runs now or after the promo screen.
                val configurationApp = FenrolixApplication.configurationApp
                // With referrals enabled the promo screen comes before the actual sign up
                if (configurationApp != null && configurationApp.visible_referred) {
                    modelView!!.updatateRegistrationData(companyRegisSwitch.isChecked, nameEditext.text.toString(), passwordEditext.text.toString(), repeatPassEditText.text.toString())
                    mListener?.launchPromoFragment()
                }else{
                    modelView!!.updatateRegistrationData(companyRegisSwitch.isChecked, nameEditext.text.toString(), passwordEditext.text.toString(), repeatPassEditText.text.toString())
                    modelView!!.signUp()
                }
            }
        }
        val configurationApp = FenrolixApplication.configurationApp
        // The switch is hidden only when a configuration is loaded and disallows company
        // registration. With a null configuration it stays visible.
        if (configurationApp != null && !configurationApp.registerCompany) {
            companyRegisSwitch.visibility = View.GONE
        }
        // Updates the terms error live: checking the box clears it, unchecking shows it again.
        checkPrivacy.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                buttonView.error = null
            }else{
                buttonView.error = getString(R.string.sing_up_error_term_conditions)
            }
        }
    }

    // Callers pass the builder's current length as startPos, so the span covers exactly the
    // appended text. For example, a 7-character prefix plus "terms" gives a span from 7 to 12.
    private fun addClickableText(ssb: SpannableStringBuilder, startPos: Int, clickableText: String, url: String, title: String) {
        ssb.append(clickableText)
        ssb.setSpan(LinkClickableSpan(url, title, context), startPos, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun setConditionText() {
        val ssb = SpannableStringBuilder(getString(R.string.sing_up_first_part_conditios) + " ")
        addClickableText(ssb, ssb.length, getString(R.string.sing_up_terms_conditions), UtilsFunction.getConditionsTermsURL(), getString(R.string.sing_up_terms_conditions))
        ssb.append(" " + getString(R.string.sing_up_AndThe) + " ")
        addClickableText(ssb, ssb.length, getString(R.string.sing_up_privacy), UtilsFunction.getPrivacyURL(), getString(R.string.sing_up_privacy))
        // Without LinkMovementMethod the TextView would not deliver taps to the clickable spans.
        legalNoticeTextV.movementMethod = LinkMovementMethod.getInstance()
        legalNoticeTextV.text = ssb
    }

    private fun showProgress(progress: Boolean) {
        if (progress) {
            lyProgress.visibility = View.VISIBLE
        } else {
            lyProgress.visibility = View.GONE
        }
    }

    private fun clearErrors() {
        nameTextimput.error = null
        passwordTextimput.error = null
        repeatPassTextimput.error = null
    }

    private fun checkPasswordAreEquals(): Boolean {
        // Exact, case-sensitive comparison with no trimming; emptiness was already checked for the
        // first field.
        return (passwordEditext.text.toString() == repeatPassEditText.text.toString())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching fails immediately with a RuntimeException when the host does not implement the
        // listener.
        if (context is OnFragmentSingUpListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnOrderNowFragmentListener")
        }
    }

}
