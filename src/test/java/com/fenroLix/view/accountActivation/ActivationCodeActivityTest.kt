/*
 * Covers ActivationCodeActivity against the Backend server. setUp registers a client and issues it
 * an activation code; activate opens the screen for that phone, types a code and presses activate.
 * A correct code leads to the add-card dialog and then to MainActivity, while a wrong one is
 * refused and resend replaces the stored code.
 */
package com.fenroLix.view.accountActivation

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import backendstub.Accounts
import backendstub.Clients
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.useBackend
import com.fenroLix.view.main.MainActivity
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
class ActivationCodeActivityTest {

    @Before
    fun setUp() {
        useBackend()
        // Accounts.activationCodes holds the code issued per phone, which the tests read in place
        // of a text message.
        Accounts.newCode(Clients.add("600111222", "secret", "Ana", "ana@example.com").phone)
    }

    private fun activate(code: String): ActivationCodeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivationCodeActivity::class.java).putExtra("extra_phone", "600111222")
        val activity = Robolectric.buildActivity(ActivationCodeActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.code_edt).setText(code)
        activity.findViewById<Button>(R.id.activateButton).performClick()
        return activity
    }

    @Test
    fun theSmsCodeActivatesLogsInAndOffersTheCardMethod() {
        // The real code comes from the server's map, so the test does not depend on how codes are
        // made.
        val activity = activate(Accounts.activationCodes["600111222"]!!)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_creditcard_alert_info), dialog.contentView!!.text.toString())
        // Declining the card offer must still continue to MainActivity.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun resendIssuesANewCodeAndAWrongCodeIsRefused() {
        // Read before anything else, so the comparison at the end proves that resend replaced it.
        val first = Accounts.activationCodes["600111222"]
        val activity = activate("000")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong activation code", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.resendButton).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "A new code was sent to 600111222" }
        assertNotEquals(first, Accounts.activationCodes["600111222"])
    }
}
