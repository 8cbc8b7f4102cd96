/*
 * Tests of password recovery, reached from the login screen's button. recover builds
 * RemenberPassActivity from the intent LoginActivity started, types an address and presses the
 * button. A registered address is recorded in Accounts.recoveryMails. An unknown one puts an error
 * on the email input.
 */
package com.fenroLix.view.rememberpass

import android.widget.Button
import android.widget.EditText
import backendstub.Accounts
import backendstub.Clients
import com.fenroLix.R
import com.fenroLix.useBackend
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.waitFor
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemenberPassActivityTest {

    @Before
    fun setUp() {
        useBackend()
        // Registers the address that knownMailGetsTheRecoveryMail then uses.
        Clients.add("600111222", "secret", "Ana", "ana@example.com")
    }

    private fun recover(email: String): RemenberPassActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<Button>(R.id.rememberPassButton).performClick()
        // Built from the intent the login screen started, so it gets the extras login passes.
        val activity = Robolectric.buildActivity(RemenberPassActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        activity.findViewById<EditText>(R.id.emailRememeberEdt).setText(email)
        activity.findViewById<Button>(R.id.rememberButton).performClick()
        return activity
    }

    @Test
    fun knownMailGetsTheRecoveryMail() {
        recover("ana@example.com")
        // A dialog appears once the request succeeds, and the backend has recorded exactly that
        // one address.
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(listOf("ana@example.com"), Accounts.recoveryMails)
    }

    @Test
    fun unknownMailIsNotFound() {
        val activity = recover("eva@example.com")
        val input = activity.findViewById<TextInputLayout>(R.id.emailRememberImput)
        // The error arrives after the backend answers, so the test waits for it before comparing.
        waitFor { input.error != null }
        assertEquals(activity.getString(R.string.remember_pass_mail_not_found), input.error)
    }
}
