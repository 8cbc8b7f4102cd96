package com.fenroLix.view.paymentMethods

import android.Manifest
import android.app.Activity
import android.location.Location
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backendstub.Billing
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Payments
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.ecollect.EcollectActivity
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {

    private lateinit var client: ClientRecord

    @Before
    fun setUp() {
        useBackend()
        client = Clients.add("600222333", "secret", "Ana")
        storeToken(client.authToken)
        Payments.give(client, "2")
    }

    /** Opens the screen from the menu (location granted) and hands it the position the host's location client would give. */
    private fun open(): PaymentMethodsActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        ViewModelProvider(activity)[PaymentsMethodModelView::class.java].initLocation(Location("test").apply { latitude = 40.41; longitude = -3.70 })
        return activity
    }

    private fun children(recycler: RecyclerView): List<View> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun rows(activity: Activity) = children(activity.findViewById(R.id.recyclerPaymentMethods)).filter { it.findViewById<TextView>(R.id.nameMethod) != null }

    private fun names(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.nameMethod).text.toString() }

    private fun row(activity: Activity, name: String) = rows(activity).first { it.findViewById<TextView>(R.id.nameMethod).text == name }

    private fun ownedIds() = Payments.of(client).map { it.methodId }

    /** Opens the add dialog and picks the method called name once the stand-in's list is shown. */
    private fun pickToAdd(activity: Activity, name: String) {
        activity.findViewById<View>(R.id.buttonAddPayment).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        waitFor { children(dialog.recyclerView).any { (it.findViewById<TextView>(R.id.text)?.text ?: "") == name } }
        children(dialog.recyclerView).first { it.findViewById<TextView>(R.id.text)?.text == name }.findViewById<View>(R.id.text).performClick()
    }

    @Test
    fun listShowsTheStandInsMethodsWithTheDefault() {
        val activity = open()
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta") }
        assertTrue(row(activity, "Efectivo").findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchMethod).isChecked)
    }

    @Test
    fun fromTheMenuWithoutTheLocationPermissionItSaysSoAndCloses() {
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.permissions_location_not_granted), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setDefaultRoundTrip() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        row(activity, "Tarjeta").findViewById<View>(R.id.switchMethod).performClick()
        waitFor { Payments.of(client).first { it.default }.methodId == "2" && !row(activity, "Efectivo").findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchMethod).isChecked }
    }

    @Test
    fun deleteAfterConfirmOnlyWhereCanBeDeleted() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        shadowOf(activity).clickMenuItem(R.id.action_edit_payments)
        assertEquals(View.INVISIBLE, row(activity, "Efectivo").findViewById<View>(R.id.deleteButton).visibility)
        val delete = row(activity, "Tarjeta").findViewById<View>(R.id.deleteButton)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { names(activity) == listOf("Efectivo") }
        assertEquals(listOf("1"), ownedIds())
    }

    @Test
    fun walletIsAddedDirectly() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        pickToAdd(activity, "Monedero")
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta", "Monedero") }
        assertEquals(listOf("1", "2", "4"), ownedIds())
    }

    @Test
    fun webPageAddOpensThePageWithTheTokenAndReloadsAfterwards() {
        Payments.of(client).removeIf { it.methodId == "2" }
        val activity = open()
        waitFor { names(activity).size == 1 }
        pickToAdd(activity, "Tarjeta")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DisclaimerActivity::class.java.name, request.intent.component!!.className)
        val page = Robolectric.buildActivity(DisclaimerActivity::class.java, request.intent).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.webview_conditions))
        assertEquals(Billing.url() + "add/2", web.lastLoadedUrl)
        assertEquals(client.authToken, web.lastAdditionalHttpHeaders["Authorization"])
        // The user completes the page (as the WebView would load it), then comes back.
        Billing.acceptPages()
        URL(web.lastLoadedUrl).openConnection().apply { setRequestProperty("Authorization", client.authToken) }.getInputStream().readBytes()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta") }
    }

    @Test
    fun ecollectSendsTheCredentialsWithItsSessionTokenAndReturnsTheMethods() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        pickToAdd(activity, "Tarjeta ecollect")
        val request = shadowOf(activity).nextStartedActivityForResult
        val ecollect = Robolectric.buildActivity(EcollectActivity::class.java, request.intent).setup().get()
        ecollect.findViewById<EditText>(R.id.editIdentificationNumber).setText("1020304050")
        Payments.acceptEcollect()
        ecollect.findViewById<View>(R.id.buttonEcollectSend).performClick()
        waitFor { ecollect.isFinishing }
        val sent = Payments.ecollectCredentials[client.id]!!
        assertTrue(sent.get("session_token").asString in Payments.ecollectSessions)
        assertEquals("1020304050", sent.getAsJsonObject("customer_identification").get("identification_number").asString)
        assertEquals("CC", sent.getAsJsonObject("customer_identification").get("identification_type").asString)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(ecollect).resultIntent)
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta", "Tarjeta ecollect") }
    }
}
