/*
 * Collects the promotional code as the last sign-up step and starts registration through the
 * SingUpModelView it shares with its host activity. onCreate gets that activity-scoped model.
 * onViewCreated then wires the sign-up and no-code buttons and subscribes to the model's
 * showProgress, registerOk and registerError streams. A sign-up tap disables the button, stores
 * the typed code with updatateRegistrationData and calls signUp. An error result shows a dialog
 * and re-enables the button, and a success result goes to the attached OnFragmentSingUpListener.
 */
package com.fenroLix.view.singup

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction

class PromotionalCodeFragment : Fragment() {
    /**
     * Set in onCreate and stays null if no activity is present then; the !! uses in initView rely
     * on it having been set.
     */
    var modelView : SingUpModelView ?= null
    /**
     * Set only when the attached context implements OnFragmentSingUpListener and cleared in
     * onDetach; while null, a successful registration is reported to no one.
     */
    private var mListener: OnFragmentSingUpListener? = null

    /**
     * Scoping the provider to the activity returns the same SingUpModelView instance that the host
     * activity and its other fragments get.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity)?.let { activity ->
            modelView = ViewModelProvider(activity).get(SingUpModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promotional_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // The spinner starts hidden until the model's showProgress stream says otherwise.
        showProgress(false)
    }

    private fun initView(){
        requireView().findViewById<Button>(R.id.buttonSignUp)?.let { button ->
            button.setOnClickListener {
                val config = FenrolixApplication.configurationApp
                // With requireFeferred on, an empty field only shows an error and nothing is sent;
                // isEmpty lets a code of only spaces through, and a null config skips the check.
                if (config != null && config.requireFeferred &&
                        requireView().findViewById<EditText>(R.id.editTextCode)?.text.toString().isEmpty()) {
                    requireView().findViewById<EditText>(R.id.editTextCode)?.error = getString(R.string.credit_card_form_mandatory)
                } else {
                    // Disabled so repeated taps can't start more sign-ups; only the registerError
                    // observer enables it again.
                    requireView().findViewById<Button>(R.id.buttonSignUp)?.isEnabled = false
                    modelView!!.updatateRegistrationData(requireView().findViewById<EditText>(R.id.editTextCode)?.text.toString())
                    modelView!!.signUp()
                }
            }
        }

        // Observers are tied to viewLifecycleOwner, so they are removed with the view and added
        // again when a new view runs initView.
        modelView!!.showProgress.observe(viewLifecycleOwner, Observer { showProgress ->
            showProgress(showProgress)
        })
        modelView!!.registerOk.observe(viewLifecycleOwner, Observer { registerOK ->
            if (registerOK && mListener != null) {
                // The first argument is always 0; the phone comes from the model's
                // registrationData and may be null.
                mListener!!.onRegistrationSuccessfull(0, modelView?.registrationData?.phone)
            }
        })
        modelView!!.registerError.observe(viewLifecycleOwner, Observer {  errorApp->
            MaterialDialog.Builder(requireContext()).title("Error").content(errorApp.message?:"Error").positiveText(getString(R.string.alert_dialog_accept_button)).show()
            // Re-enabling after the error lets the user edit the code and retry.
            requireView().findViewById<Button>(R.id.buttonSignUp)?.isEnabled = true
        })
        val config = FenrolixApplication.configurationApp
        // The "no code" option is hidden when a referral code is mandatory
        if (config != null && config.requireFeferred) {
            requireView().findViewById<Button>(R.id.buttonNoCode)?.visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.buttonNoCode)?.visibility = View.VISIBLE
            // This path calls signUp without updatateRegistrationData and leaves both buttons
            // enabled.
            requireView().findViewById<Button>(R.id.buttonNoCode)?.setOnClickListener {
                modelView?.signUp()
            }
        }
        initHelpClick()
    }
    private fun initHelpClick() {
        val textToColor = SpannableStringBuilder(getString(R.string.login_help))
        // The span runs from 0 to the full length, so the entire help text is one link.
        textToColor.setSpan(LinkClickableSpan(UtilsFunction.getHelpLoginURL(), getString(R.string.login_help), context), 0, textToColor.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod lets the span receive taps.
        requireView().findViewById<TextView>(R.id.textViewHelp)?.movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.textViewHelp)?.setText(textToColor, TextView.BufferType.SPANNABLE)
    }

    private fun showProgress(progress :Boolean) {
        if (progress) {
            requireView().findViewById<ProgressBar>(R.id.progressBar6)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar6)?.visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement the interface is still accepted, and mListener stays null.
        if (context is OnFragmentSingUpListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
