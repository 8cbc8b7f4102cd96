/*
 * Checks where the splash screen sends the user, depending on the stored token, the client's flags
 * and the configuration's minimum version. nextScreen builds SplashActivity, polls until it starts
 * another activity, and returns that activity's class name. Each test sets up the stub and the
 * token first.
 */
package com.fenroLix.view.splash

import android.view.View
import android.widget.CheckBox
import backendstub.Clients
import backendstub.Configuration
import com.fenroLix.R
import com.fenroLix.prefs
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.view.AppUpdateActivity
import com.fenroLix.view.LoadingActivity
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashGateTest {

    @Before
    fun setUp() {
        useBackend()
    }

    /**
     * peek is used both times, so the started intent is only inspected, not consumed.
     */
    private fun nextScreen(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).peekNextStartedActivity().component!!.className
    }

    @Test
    fun noTokenGoesToLoading() {
        assertEquals(LoadingActivity::class.java.name, nextScreen())
    }

    @Test
    fun validTokenGoesToMainAndKeepsTheClient() {
        val client = Clients.add("600111222", "secret", "Ana")
        storeToken(client.authToken)
        assertEquals(MainActivity::class.java.name, nextScreen())
        // A valid token also makes the splash keep the client's data in prefs.
        assertEquals("600111222", prefs.client.phone)
    }

    @Test
    fun renewPrivacyGoesToRenewPolicyWhoseAcceptanceGoesToMain() {
        val client = Clients.add("600111223", "secret", renewPrivacy = true)
        storeToken(client.authToken)
        assertEquals(AppRenewPolicyActivity::class.java.name, nextScreen())
        // Started directly rather than from the splash's intent. Accepting needs the policy box
        // ticked.
        val policy = Robolectric.buildActivity(AppRenewPolicyActivity::class.java).setup().get()
        policy.findViewById<CheckBox>(R.id.check_policy).isChecked = true
        policy.findViewById<View>(R.id.btn_accept).performClick()
        waitFor { policy.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(policy).nextStartedActivity.component!!.className)
        // Accepting clears the flag on the stub's client record.
        assertFalse(client.renewPrivacy)
    }

    @Test
    fun minVersionAboveTheAppsGoesToUpdate() {
        storeToken(Clients.add("600111224", "secret").authToken)
        // Written into the configuration json before the splash loads it; the test expects this
        // value to be above the app's version.
        Configuration.json.addProperty(MIN_VERSION_KEY, "137")
        assertEquals(AppUpdateActivity::class.java.name, nextScreen())
    }

    @Test
    fun invalidTokenGoesToLoginAndClearsIt() {
        storeToken("not-a-token")
        // The rejected token is removed from prefs.
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertEquals("", prefs.token)
    }

    companion object {
        /**
         * Key under which the test writes the minimum version into the stub configuration.
         */
        const val MIN_VERSION_KEY = "min_version"
    }
}
