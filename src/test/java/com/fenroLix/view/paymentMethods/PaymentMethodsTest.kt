/*
 * Robolectric tests of the payment methods screen, checked against the Payments, Clients and
 * Billing objects from backendstub. setUp registers a client, stores its token and gives it method
 * "2", so each test starts with two owned methods shown as Efectivo and Tarjeta. Helpers open the
 * activity with location granted, lay out its RecyclerView by hand to read the rows, and drive the
 * add dialog. Each test then compares the rows on screen with the ids the client owns on the
 * backend. Add flows that leave the screen build the started activity from its intent and send a
 * result back with receiveResult.
 */
package com.fenroLix.view.paymentMethods

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backendstub.Backend
import backendstub.Billing
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Payments
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.adapter.PaymentMethodsAdapter
import com.fenroLix.view.ecollect.EcollectActivity
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {

    /**
     * Created fresh in setUp for every test. Its authToken is what the app sends, and its object
     * is the key for Payments.of and give.
     */
    private lateinit var client: ClientRecord

    @Before
    fun setUp() {
        // Runs before the client is added and its token stored, so the records below belong to the
        // backend the test then inspects.
        useBackend()
        // The new client already owns method "1". Tests below remove it or expect it to remain
        // after a delete, and giving "2" completes the two rows every test waits for.
        client = Clients.add("600222333", "secret", "Ana")
        storeToken(client.authToken)
        Payments.give(client, "2")
    }

    /** Opens the screen from the menu (location granted) and hands it the position the host's location client would give. */
    private fun open(): PaymentMethodsActivity {
        // Without this grant the activity shows a toast and finishes, as
        // fromTheMenuWithoutTheLocationPermissionItSaysSoAndCloses checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        // ViewModelProvider scoped to the activity returns the same model the screen uses, so the
        // fixed position reaches the screen itself.
        ViewModelProvider(activity)[PaymentsMethodModelView::class.java].initLocation(Location("test").apply { latitude = 40.41; longitude = -3.70 })
        return activity
    }

    private fun children(recycler: RecyclerView): List<View> {
        // Robolectric lays nothing out by itself. Measuring at exactly 1000x3000 and laying out
        // makes the RecyclerView create a child for every row that fits, which is far more than
        // these tests need.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1000, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Keeps only children that have a nameMethod text, so any other kind of row the adapter
     * creates is skipped and an empty list gives no names.
     */
    private fun rows(activity: Activity) = children(activity.findViewById(R.id.recyclerPaymentMethods)).filter { it.findViewById<TextView>(R.id.nameMethod) != null }

    private fun names(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.nameMethod).text.toString() }

    /**
     * first throws when no row has that name, which fails the test at this point rather than at a
     * later assertion.
     */
    private fun row(activity: Activity, name: String) = rows(activity).first { it.findViewById<TextView>(R.id.nameMethod).text == name }

    /**
     * Ids in the order the backend keeps them, which the tests compare as whole lists.
     */
    private fun ownedIds() = Payments.of(client).map { it.methodId }

    /** Opens the add dialog and picks the method called name once the stand-in's list is shown. */
    private fun pickToAdd(activity: Activity, name: String) {
        activity.findViewById<View>(R.id.buttonAddPayment).performClick()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog's list fills after it opens, so the test waits until a row with that text
        // exists. The ?: "" handles rows that have no text view.
        waitFor { children(dialog.recyclerView).any { (it.findViewById<TextView>(R.id.text)?.text ?: "") == name } }
        // The click goes to the text view inside the row, not the row itself.
        children(dialog.recyclerView).first { it.findViewById<TextView>(R.id.text)?.text == name }.findViewById<View>(R.id.text).performClick()
    }

    /** Opens the screen with its two methods and picks name to add; gives the screen and the request it started. */
    private fun startAdding(name: String): Pair<PaymentMethodsActivity, ShadowActivity.IntentForResult> {
        val activity = open()
        // Waiting for both rows makes sure the screen's own list has loaded before the add dialog
        // opens.
        waitFor { names(activity).size == 2 }
        pickToAdd(activity, name)
        // The pick started an activity for result. Returning its request lets the caller answer
        // with any result code.
        return activity to shadowOf(activity).nextStartedActivityForResult
    }

    @Test
    fun listShowsTheStandInsMethodsWithTheDefault() {
        val activity = open()
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta") }
        // Efectivo starts as the default, so only its switch is checked.
        assertTrue(row(activity, "Efectivo").findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchMethod).isChecked)
    }

    @Test
    fun fromTheMenuWithoutTheLocationPermissionItSaysSoAndCloses() {
        // Built without granting the location permission first.
        val activity = Robolectric.buildActivity(PaymentMethodsActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.permissions_location_not_granted), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setDefaultRoundTrip() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        row(activity, "Tarjeta").findViewById<View>(R.id.switchMethod).performClick()
        // Both conditions are needed: the backend now marks "2" as default, and the screen has
        // cleared Efectivo's switch, so only one switch stays checked.
        waitFor { Payments.of(client).first { it.default }.methodId == "2" && !row(activity, "Efectivo").findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchMethod).isChecked }
    }

    @Test
    fun deleteAfterConfirmOnlyWhereCanBeDeleted() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        shadowOf(activity).clickMenuItem(R.id.action_edit_payments)
        // In edit mode Efectivo's delete button is INVISIBLE, which keeps its space, while
        // Tarjeta's is VISIBLE.
        assertEquals(View.INVISIBLE, row(activity, "Efectivo").findViewById<View>(R.id.deleteButton).visibility)
        val delete = row(activity, "Tarjeta").findViewById<View>(R.id.deleteButton)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        // After NEGATIVE the row is looked up again and still offers delete, so cancelling removed
        // nothing.
        assertEquals(View.VISIBLE, row(activity, "Tarjeta").findViewById<View>(R.id.deleteButton).visibility)
        row(activity, "Tarjeta").findViewById<View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { names(activity) == listOf("Efectivo") }
        // Only "1" is left on the backend after the confirmed delete.
        assertEquals(listOf("1"), ownedIds())
    }

    @Test
    fun deletingTheOnlyMethodEmptiesTheList() {
        // Payments.of returns the client's own list, so removing "1" here leaves "2" as the only
        // method.
        Payments.of(client).removeIf { it.methodId == "1" }
        val activity = open()
        waitFor { names(activity) == listOf("Tarjeta") }
        shadowOf(activity).clickMenuItem(R.id.action_edit_payments)
        row(activity, "Tarjeta").findViewById<View>(R.id.deleteButton).performClick()
        var redrawn = false
        // The observer is registered before confirming, so the onChanged that follows the emptying
        // is seen. Waiting on the backend alone could pass before the adapter redraws.
        activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { redrawn = true }
        })
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { redrawn && Payments.of(client).isEmpty() }
        // With nothing owned, no row has a nameMethod, so names is empty.
        assertEquals(emptyList<String>(), names(activity))
    }

    @Test
    fun aRecycledRowDropsTheFormerMethodsImage() {
        // Both items are parsed with Backend.gson from JSON. The card has an image URL and the
        // cash item has none.
        val card = Backend.gson.fromJson("""{"id":"2","class_name":"redsys","name":"Visa","image":"http://127.0.0.1:9/visa.png"}""", Payment::class.java)
        val cash = Backend.gson.fromJson("""{"id":"1","class_name":"cash","name":"Efectivo"}""", Payment::class.java)
        val adapter = PaymentMethodsAdapter(arrayListOf(card, cash)) { _, _ -> }
        val parent = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        parent.layoutManager = LinearLayoutManager(parent.context)
        // A single holder bound first to the card and then to cash mimics RecyclerView reusing a
        // row.
        val row = adapter.createViewHolder(parent, PaymentMethodsAdapter.ITEM)
        adapter.bindViewHolder(row, 0)
        adapter.bindViewHolder(row, 1)
        val image = row.itemView.findViewById<ImageView>(R.id.imageTypeMethod)
        // After the cash binding the image is the ic_credit_card_black_24dp drawable and has no
        // tint list, so nothing from the card's binding remains.
        assertEquals(R.drawable.ic_credit_card_black_24dp, image.drawable?.let { shadowOf(it).createdFromResId })
        assertNull(ImageViewCompat.getImageTintList(image))
    }

    @Test
    fun walletIsAddedDirectly() {
        val activity = open()
        waitFor { names(activity).size == 2 }
        pickToAdd(activity, "Monedero")
        // Monedero is added as id "4" without leaving the screen and is appended after the
        // existing two.
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta", "Monedero") }
        assertEquals(listOf("1", "2", "4"), ownedIds())
    }

    @Test
    fun webPageAddOpensThePageWithTheTokenAndReloadsAfterwards() {
        // Leaves only Efectivo, so Tarjeta is offered in the add dialog.
        Payments.of(client).removeIf { it.methodId == "2" }
        val activity = open()
        waitFor { names(activity).size == 1 }
        pickToAdd(activity, "Tarjeta")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DisclaimerActivity::class.java.name, request.intent.component!!.className)
        // The page is built from the very intent the screen started, so it sees the same extras.
        val page = Robolectric.buildActivity(DisclaimerActivity::class.java, request.intent).setup().get()
        val web = shadowOf(page.findViewById<WebView>(R.id.webview_conditions))
        // The page loads Billing.url() + "add/2" and sends the client's token as the Authorization
        // header.
        assertEquals(Billing.url() + "add/2", web.lastLoadedUrl)
        assertEquals(client.authToken, web.lastAdditionalHttpHeaders["Authorization"])
        // The user completes the page (as the WebView would load it), then comes back.
        Billing.acceptPages()
        // The shadow WebView only records the URL, so the test makes the same request itself with
        // the same header.
        URL(web.lastLoadedUrl).openConnection().apply { setRequestProperty("Authorization", client.authToken) }.getInputStream().readBytes()
        // Even RESULT_CANCELED makes the screen reload, which brings in the Tarjeta just added.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta") }
    }

    @Test
    fun webPageBackWithOkAndNoListKeepsTheMethods() {
        val (activity, request) = startAdding("Pago web")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // RESULT_OK with null data leaves the adapter at the count it had with the two methods.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.recyclerPaymentMethods).adapter!!.itemCount)
    }

    @Test
    fun filePickerClosedWithoutAPictureAnswersThePage() {
        // Opened directly with a url_conditions extra, without going through the payment screen.
        val page = Robolectric.buildActivity(DisclaimerActivity::class.java, Intent().putExtra("url_conditions", Billing.url())).setup().get()
        val web = page.findViewById<WebView>(R.id.webview_conditions)
        // Minimal chooser parameters. createIntent gives an ACTION_GET_CONTENT intent that asks
        // for images.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Starts non-null, so the final assertNull proves the callback was actually called with
        // null.
        var answer: Array<Uri>? = arrayOf()
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { answer = it }, params)
        val chooser = shadowOf(page).nextStartedActivityForResult
        // Cancelling the started chooser must still answer the page's callback.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun ecollectSendsTheCredentialsWithItsSessionTokenAndReturnsTheMethods() {
        val (activity, request) = startAdding("Tarjeta ecollect")
        val ecollect = Robolectric.buildActivity(EcollectActivity::class.java, request.intent).setup().get()
        ecollect.findViewById<EditText>(R.id.editIdentificationNumber).setText("1020304050")
        // Called before sending, so the backend accepts the credentials.
        Payments.acceptEcollect()
        ecollect.findViewById<View>(R.id.buttonEcollectSend).performClick()
        waitFor { ecollect.isFinishing }
        // The credentials are recorded per client id.
        val sent = Payments.ecollectCredentials[client.id]!!
        // The session token sent must be one the backend issued.
        assertTrue(sent.get("session_token").asString in Payments.ecollectSessions)
        assertEquals("1020304050", sent.getAsJsonObject("customer_identification").get("identification_number").asString)
        // The identification type arrives as "CC" even though the test only typed the number.
        assertEquals("CC", sent.getAsJsonObject("customer_identification").get("identification_type").asString)
        // The ecollect screen's own result intent is passed back to the payment screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(ecollect).resultIntent)
        waitFor { names(activity) == listOf("Efectivo", "Tarjeta", "Tarjeta ecollect") }
    }

    @Test
    fun ecollectLeftWithoutSavingReloadsTheListOnce() {
        val (activity, request) = startAdding("Tarjeta ecollect")
        // Monedero is given after the flow starts and before the result arrives, so only a reload
        // can show it.
        Payments.give(client, "4")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitFor { "Monedero" in names(activity) }
        // The exact list shows that the reload happened once, with no duplicated rows.
        assertEquals(listOf("Efectivo", "Tarjeta", "Monedero"), names(activity))
    }
}
