/*
 * Robolectric tests of LoginActivity against the test backend. A correct phone and password store
 * the client's token and open the main screen. Server errors appear as a toast or a dialog, and
 * bad input is caught before anything is sent. The help text links to the help page. login fills
 * both fields and taps sign-in, and callers then wait for the asynchronous answer.
 */
package com.fenroLix.view.login

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backendstub.Accounts
import backendstub.Clients
import backendstub.Configuration
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.prefs
import com.fenroLix.useBackend
import com.fenroLix.view.main.MainActivity
import com.fenroLix.waitFor
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        useBackend()
    }

    private fun login(phone: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_phone).setText(phone)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        return activity
    }

    @Test
    fun phoneAndPasswordLogInAndGoToMain() {
        val client = Clients.add("600111222", "secret", "Ana")
        val activity = login("600111222", "secret")
        // The sign-in answer arrives after the click, so the test waits until a next activity has
        // been started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The stored token must be the one the backend issued to this client, and the cached
        // client must carry its name.
        assertEquals(client.authToken, prefs.client.auth_token)
        assertEquals("Ana", FenrolixApplication.client!!.name)
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        Clients.add("600111222", "secret")
        val activity = login("600111222", "nope")
        // The server's own message is shown as it is, and no screen is opened.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong phone or password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notActivatedAccountShows406Dialog() {
        // A pending activation code leaves the account not activated, so the log-in ends in this
        // dialog instead of the main screen.
        Accounts.newCode(Clients.add("600111222", "secret").phone)
        login("600111222", "secret")
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("The account is not activated yet", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
    }

    @Test
    fun emptyOrMalformedPhoneIsNotSent() {
        val activity = login("", "secret")
        // An empty phone is refused locally, with the required error on the field.
        assertEquals(activity.getString(R.string.login_error_field_required), activity.findViewById<EditText>(R.id.login_phone).error)
        activity.findViewById<EditText>(R.id.login_phone).setText("abc")
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // A non-numeric phone gets the invalid error, whose resource is named for an email.
        assertEquals(activity.getString(R.string.login_error_invalid_email), activity.findViewById<EditText>(R.id.login_phone).error)
    }

    @Test
    fun helpTextOpensTheHelpPageInTheBrowser() {
        val base = useBackend()
        // The configuration the backend serves at base supplies the help link.
        FenrolixApplication.configurationApp = Gson().fromJson(Configuration.served(base), ConfigurationApp::class.java)
        val help = Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<TextView>(R.id.loginHelpText)
        // It is cleared after the screen is built, so the link must rely on what was read at
        // creation.
        FenrolixApplication.configurationApp = null
        (help.text as Spanned).getSpans(0, help.length(), ClickableSpan::class.java).single().onClick(help)
        assertEquals(base + "pages/help-login", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString())
    }
}
