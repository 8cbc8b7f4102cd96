/*
 * Covers sign-up under Robolectric against the backend stub. The cases are the mail step, the name
 * step, a rotation between them, refused mails and names, a duplicate phone, and registration of a
 * Facebook user who has no account. fillMail enters through LoadingActivity's sign-up button and
 * builds SingUpActivity from the intent that button started. It keeps the controller so a test can
 * recreate it, then fills the phone and both mail fields and continues. fillName waits for the
 * name step, fills it with matching passwords and the privacy box ticked, and signs up. Checks
 * read the stub's Clients and Accounts to see what the server stored.
 */
package com.fenroLix.view.singup

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import backendstub.Accounts
import backendstub.Clients
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.prefs
import com.fenroLix.useBackend
import com.fenroLix.view.LoadingActivity
import com.fenroLix.view.accountActivation.ActivationCodeActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.waitFor
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SingUpTest {

    @Before
    fun setUp() {
        useBackend()
        // Without a loaded configuration the name step signs up at once (no referral-code step).
        FenrolixApplication.configurationApp = null
    }

    /**
     * Set by fillMail and used by the rotation test.
     */
    private lateinit var controller: ActivityController<SingUpActivity>

    /**
     * repeated defaults to mail, so only the mismatch test passes a different value.
     */
    private fun fillMail(phone: String, mail: String, repeated: String = mail): SingUpActivity {
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        loading.findViewById<Button>(R.id.btn_sign_up).performClick()
        // Using the started intent keeps whatever extras LoadingActivity passes along.
        controller = Robolectric.buildActivity(SingUpActivity::class.java, shadowOf(loading).nextStartedActivity).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.phone_edt).setText(phone)
        activity.findViewById<EditText>(R.id.email_edt).setText(mail)
        activity.findViewById<EditText>(R.id.email_repeat_edt).setText(repeated)
        activity.findViewById<Button>(R.id.continueButton).performClick()
        return activity
    }

    private fun fillName(activity: Activity, name: String) {
        // The name fields appear only after the mail step is accepted, which involves a request,
        // so they are polled for.
        waitFor { activity.findViewById<EditText>(R.id.nameEditext) != null }
        activity.findViewById<EditText>(R.id.nameEditext).setText(name)
        activity.findViewById<EditText>(R.id.passwordEditext).setText("secret")
        activity.findViewById<EditText>(R.id.repeatPassEditText).setText("secret")
        activity.findViewById<CheckBox>(R.id.checkPrivacy).isChecked = true
        activity.findViewById<Button>(R.id.singUpButton).performClick()
    }

    @Test
    fun signUpCreatesTheAccountAndOpensActivation() {
        val activity = fillMail("600111222", "ana@example.com")
        fillName(activity, "Ana")
        // peek leaves the intent in place for nextStartedActivity to take below.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivationCodeActivity::class.java.name, next.component!!.className)
        assertEquals("600111222", next.getStringExtra("extra_phone"))
        assertEquals("Ana", Clients.all.single().name)
        // An activation code was recorded for the new phone, so the activation screen has one to
        // check.
        assertNotNull(Accounts.activationCodes["600111222"])
    }

    @Test
    fun theNameStepOutlivesARotation() {
        val activity = fillMail("600111222", "ana@example.com")
        waitFor { activity.findViewById<EditText>(R.id.nameEditext) != null }
        // recreate returns the same controller holding the new activity. The name step fragment
        // must still be in the container.
        val rotated = controller.recreate().get()
        assertTrue(rotated.supportFragmentManager.findFragmentById(R.id.container) is SingUpNameFragment)
        fillName(rotated, "Ana")
        waitFor { Clients.all.isNotEmpty() }
        assertEquals("600111222" to "Ana", Clients.all.single().phone to Clients.all.single().name)
    }

    @Test
    fun emailsThatDifferAreRefused() {
        val activity = fillMail("600111222", "ana@example.com", "ana@example.org")
        // Mismatched mails are caught on the mail screen and shown as the repeat field's error.
        assertEquals(activity.getString(R.string.sing_up_error_mail), activity.findViewById<TextInputLayout>(R.id.email_repeat_imput).error)
    }

    @Test
    fun duplicatePhoneShowsTheServerError() {
        // An existing client with the same phone makes the server refuse the mail step. Its
        // message is shown verbatim in a dialog.
        Clients.add("600111222", "secret", "Eva", "eva@example.com")
        fillMail("600111222", "ana@example.com")
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("The phone is already registered", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
    }

    @Test
    fun emptyNameIsRefused() {
        val activity = fillMail("600111222", "ana@example.com")
        fillName(activity, "")
        assertEquals(activity.getString(R.string.sing_up), activity.findViewById<TextInputLayout>(R.id.nameTextimput).error)
        // No client is created when the name is refused.
        assertTrue(Clients.all.isEmpty())
    }

    @Test
    fun facebookUserWithoutAccountRegistersWithAPhone() {
        // What LoginActivity passes on when the SDK answered and /customer/facebook_login said 404.
        val fromFacebook = Client(name = "Eva", email = "eva@example.com", fbUid = "fb-42")
        // The Facebook data travels as a parcelable extra under client_facebook.
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterFacebookActivity::class.java).putExtra("client_facebook", fromFacebook)
        val activity = Robolectric.buildActivity(RegisterFacebookActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.phoneFbEdt).setText("600333444")
        activity.findViewById<CheckBox>(R.id.checkLegacyFaceb).isChecked = true
        activity.findViewById<Button>(R.id.acceptFbButton).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val client = Clients.all.single()
        // The stub links the Facebook id to the new client's id, and the app stores the returned
        // token in prefs.
        assertEquals("fb-42", Accounts.fbUids[client.id])
        assertEquals(client.authToken, prefs.client.auth_token)
    }
}
