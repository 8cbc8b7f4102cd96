/*
 * Runs the sign-in screen, where a phone and password form and a Facebook button both send
 * requests through a LoginModelView. The activity observes the LiveData results and sends the user
 * to the privacy-renewal screen, the main screen or Facebook sign-up, or shows the error. onCreate
 * must create modelView before initFacebookButton, because that method subscribes to
 * loginFacebook() once. The Facebook SDK result only reaches the model when onActivityResult
 * forwards it to modelView.callbackManager. showProgress swaps the form for a spinner when a
 * request starts and back again when it ends.
 */
package com.fenroLix.view.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.BuildConfig
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.DebugActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity
import com.fenroLix.view.rememberpass.RemenberPassActivity
import com.fenroLix.view.singup.RegisterFacebookActivity
import com.facebook.AccessToken
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import java.net.HttpURLConnection
import kotlinx.android.synthetic.main.activity_login.*

/**
 * A login screen that offers login via phone number and password, or via Facebook.
 */
class LoginActivity : AppCompatActivity() {

    // Nullable, and every use goes through ?., so while it is null the login calls and observers
    // silently do nothing.
    var modelView: LoginModelView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        initToolbar()
        setHelpText()

        // Has to run before initFacebookButton, otherwise modelView is still null there and the
        // Facebook result observer is never attached.
        modelView = LoginModelView(application)
        initFacebookButton()

        // The keyboard's Done action, or IME_NULL from an Enter key, submits the form. Returning
        // true consumes the event, while any other action returns false and keeps its default
        // handling.
        password.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            false
        }


        email_sign_in_button.setOnClickListener { attemptLogin() }

        rememberPassButton.setOnClickListener { startActiviyRemember() }
    }

    private fun startActiviyRemember() {
        startActivity(Intent(this, RemenberPassActivity::class.java))
    }

    private fun initFacebookButton() {
        // The visible custom button below forwards to this SDK button through performClick, so the
        // email permission requested here applies to both.
        loginFacebookButton.setPermissions("email")

        loginFacebookButtonCustom.setOnClickListener {
           // For this application id the Facebook flow is not started; an alert is shown and the
           // click ends.
           if(BuildConfig.APPLICATION_ID == "com.fenroLix.test") {
               UtilsFunction.showDialogAlert(this,getString(R.string.taxicoming_message),
                       "Se requiere una app de Facebook para integrar el login")
               return@setOnClickListener
           }
            val accessToken = AccessToken.getCurrentAccessToken()
            // The spinner is shown here only when a token exists but is expired or has no token
            // string. When there is no token at all, onActivityResult shows it after the SDK
            // returns RESULT_OK.
            if(accessToken != null && (accessToken.isExpired || accessToken.token == null)) {
                showProgress(true)
            }
            loginFacebookButton.performClick()
        }

        // Every emission hides the spinner first. SUCCESS with data navigates, ERROR with 404
        // opens sign-up, any other ERROR toasts its message (or "Error"), and any other status
        // only hides the spinner.
        modelView?.loginFacebook()?.observe(this, Observer<Resource<Client>> { resource ->
            showProgress(false)
            if (resource != null && resource.status == Resource.Status.SUCCESS && resource.data != null) {
                if(resource.data.renewPrivacy) {
                    startActivityPrivacy()
                    return@Observer
                }
                startActivityMain()
                return@Observer
            }
            if(resource != null && resource.status == Resource.Status.ERROR) {
                // A 404 from the backend is taken to mean this Facebook user has no account yet,
                // so registration opens with the Facebook client data.
                if(resource.error?.code ==HttpURLConnection.HTTP_NOT_FOUND) {
                    startActivitySingUp()
                    return@Observer
                }

                applicationContext.longToast(resource.error?.message?:"Error")
                return@Observer
            }

        })

    }

    private fun startActivityPrivacy() {

        val intent = Intent(this,AppRenewPolicyActivity::class.java)
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so pressing back on the next
        // screen cannot return to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun startActivityMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun startActivitySingUp() {
        val intent = Intent(this, RegisterFacebookActivity::class.java)
        // Passes the Client currently held in clientFromFacebook; if that LiveData or its data is
        // null, the extra is null.
        intent.putExtra("client_facebook", modelView?.clientFromFacebook?.value?.data)
        startActivity(intent)
    }

    private fun setHelpText() {

        val text = getString(R.string.login_help)
        val message = SpannableStringBuilder(text)

        val helpLoginURL = UtilsFunction.getHelpLoginURL()

        val clickHelp = LinkClickableSpan(helpLoginURL, getString(R.string.login_help), baseContext)
        // The span covers the whole text, so a tap anywhere on the help line opens the URL. The
        // LinkMovementMethod set below is what lets the span receive the click.
        message.setSpan(clickHelp, 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        loginHelpText.movementMethod = LinkMovementMethod.getInstance()
        loginHelpText.text = message

    }

    private fun initToolbar() {
        setSupportActionBar(toolbar_login)
        // setSupportActionBar has just installed the toolbar, so the action bar is expected to be
        // non-null and !! relies on that.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

    }

    override fun onResume() {
        super.onResume()
        val client = FenrolixApplication.client
        // isNullOrEmpty is true both when there is no client and when the phone is missing or
        // empty. In either case the Facebook session is logged out, so the next Facebook attempt
        // starts fresh.
        if(client?.phone.isNullOrEmpty()) {
            LoginManager.getInstance().logOut()
        }
    }

    /**
     * Attempts to sign in with the phone number and password specified by the login form.
     * If there are form errors (invalid phone number, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {
        // Reset errors.
        login_phone.error = null
        password.error = null

        // Store values at the time of the login attempt.
        val textPhone = login_phone.text.toString()
        val textPassword = password.text.toString()

        // Only in debug builds does this one fixed phone and password pair open DebugActivity
        // instead of sending a login request.
        if (BuildConfig.DEBUG && textPhone == "1234567890" && textPassword == "debugetaxi") {
            //DebugActivity
           startActivity(Intent(this,DebugActivity::class.java))
            return
        }

        // cancel records that validation failed, and focusView holds the field to focus. Only the
        // phone is checked; the password goes to the server unvalidated.
        var cancel = false
        var focusView: View? = null

        // Check for a valid phone number.
        if (TextUtils.isEmpty(textPhone)) {
            login_phone.error = getString(R.string.login_error_field_required)
            focusView = login_phone
            cancel = true
        } else if (!isValidPhone(textPhone)) {
            login_phone.error = getString(R.string.login_error_invalid_email)
            focusView = login_phone
            cancel = true
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user setLogin attempt.
            showProgress(true)
            // For example, a valid phone and any password hide the form, show the spinner and
            // start the request; the observer in setLogin decides what happens next.
            setLogin(textPhone, textPassword)
        }
    }

    private fun setLogin(textPhone: String, textPassword: String) {

        // SUCCESS with data hides the spinner and navigates, ERROR 406 shows a dialog, and any
        // other ERROR hides the spinner and toasts its message. Other statuses leave the spinner
        // visible.
        modelView?.login(AuthenticationRequest(textPhone, textPassword))?.observe(this, Observer<Resource<Client>> { resource ->
            if (resource != null && resource.status == Resource.Status.SUCCESS && resource.data != null) {
                showProgress(false)
                if(resource.data.renewPrivacy) {
                    startActivityPrivacy()
                    return@Observer
                }
                startActivityMain()
                return@Observer
            }
            var errorMessage: String? = null
            // A 406 shows the server's message in a dialog instead of a toast; its positive button
            // does nothing beyond dismissing it.
            if(resource?.status == Resource.Status.ERROR && resource.error?.code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                showProgress(false)
                MaterialDialog.Builder(this).title(getString(R.string.sing_up_error_in_data))
                        .content("${resource.error.message}")
                        .positiveText(getString(R.string.alert_dialog_accept_button)).onPositive { _, _ ->
                        }.show()
                return@Observer
            }
            // Read for every status, so a non-error resource that carries a message is also
            // toasted below.
            errorMessage = resource?.error?.message
            // Every error brings the form back, with or without a message.
            if (resource?.status == Resource.Status.ERROR)
                showProgress(false)

            if (null != errorMessage && !TextUtils.isEmpty(errorMessage)) {
                try {
                    // The toast is skipped while the activity is finishing, and anything it throws
                    // is logged instead of crashing the observer.
                    if (!isFinishing)
                        longToast(errorMessage)
                } catch (e: Throwable) {
                    Log.e("LoginActivity", "${e.message}")
                }

            }

        })
    }

    private fun isValidPhone(phone: String): Boolean {
        // The phone rule lives entirely in UtilsFunction.isPhoneValid.
        return UtilsFunction.isPhoneValid(phone)
    }



    /**
     * Shows the progress UI and hides the setLogin form.
     */
    private fun showProgress(show: Boolean) {
            // The form and the spinner are mutually exclusive: show=true hides the form and shows
            // the spinner, and false does the reverse. Each visibility is set at once, the fade
            // runs, and its listener sets the same visibility again when the animation ends.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            login_form.visibility = if (show) View.GONE else View.VISIBLE
            login_form.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 0 else 1).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            login_form.visibility = if (show) View.GONE else View.VISIBLE
                        }
                    })

            login_progress.visibility = if (show) View.VISIBLE else View.GONE
            login_progress.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 1 else 0).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            login_progress.visibility = if (show) View.VISIBLE else View.GONE
                        }
                    })
    }

    // The toolbar's up arrow behaves the same as the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding to the model's callbackManager is what delivers the Facebook login result to
        // the LiveData observed in initFacebookButton; without it that observer never fires.
        modelView?.callbackManager?.onActivityResult(requestCode, resultCode, data)

        // The spinner stays up only when the Facebook login request returns RESULT_OK. A cancelled
        // Facebook dialog returns RESULT_CANCELED, and the form comes back.
        if(resultCode == Activity.RESULT_OK && requestCode ==CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            showProgress(true)
        } else {
            showProgress(false)
        }
        
        super.onActivityResult(requestCode, resultCode, data)
    }


    // The home item closes the activity with finishAfterTransition, which runs any exit transition
    // first; all other items use the default handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finishAfterTransition()
            true
        }
        else -> super.onOptionsItemSelected(item)

    }
}
