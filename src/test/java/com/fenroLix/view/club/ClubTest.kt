/*
 * Robolectric tests of the merchant promo club against the test backend: the customer's list of
 * promos and its detail, the ads countdown, the merchant's wallet list, the promo form, and the
 * merchant profile that gates promo creation. Each test seeds Clients and Promos through merchant,
 * which also stores that merchant's token so the screens built afterwards act as that user. The
 * tests then drive the real activities and check both what they show and what reached the backend
 * objects. Screens are chained by hand: the intent one activity started is read from its shadow
 * and used to build the next, and results are handed back with receiveResult. Lists are measured
 * and laid out explicitly before their rows are read.
 */
package com.fenroLix.view.club

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.location.Location
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Configuration
import backendstub.PromoRecord
import backendstub.Promos
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.view.wallet.WalletPlusActivity
import com.fenroLix.waitFor
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class ClubTest {

    /**
     * Runs before every test: sets up the backend, parses the app configuration from
     * Configuration.json, and clears the cached client so no earlier user carries over.
     */
    @Before
    fun setUp() {
        useBackend()
        FenrolixApplication.configurationApp = Gson().fromJson(Configuration.json, ConfigurationApp::class.java)
        FenrolixApplication.client = null
        // Location, camera and storage permissions are granted up front so the screens' permission
        // checks pass instead of prompting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** A merchant whose club profile is complete, with one promo (validated unless told); the merchant's session is stored. */
    private fun merchant(phone: String, name: String, lat: String, discount: Int, tag: String = "1", validated: Boolean = true): ClientRecord {
        val client = Clients.add(phone, "secret", name)
        client.plusClub = true
        // plusClub with a completion of 100 is what lets the menu enable promo creation; the last
        // test leaves completion unset and sees creation disabled.
        client.plusClubCompletion = 100
        // The profile puts the merchant at latitude lat and longitude -3.0 with one opening-hours
        // day, so a user placed at 40.0, -3.0 is nearest to a merchant whose lat is "40.0".
        Promos.profiles[client.id] = Gson().fromJson("""{"plus_club_visible_name":"$name","plus_club_description":"Shop",
            "plus_club_address":"Street 1","plus_club_latitude":"$lat","plus_club_longitude":"-3.0","tags":["$tag"],
            "plus_club_opening_hours":{"monday":{"from":"09:00","to":"20:00"}}}""", JsonObject::class.java)
        // One promo whose title and discount field carry the same figure, tagged with tag;
        // validatedAt is null when validated is false, and that is how a pending promo is made.
        Promos.all.add(PromoRecord(Promos.nextId(), client, "$discount% off", discount, "2026-01-01T00:00:00Z",
            "2027-01-01T00:00:00Z", listOf(tag), null, validatedAt = "2026-01-02T00:00:00Z".takeIf { validated }))
        // The token is stored last, so in a test the most recently created merchant is the active
        // user.
        storeToken(client.authToken)
        return client
    }

    private fun RecyclerView.rows(): List<View> {
        // The list is measured and laid out at 1080 by 4000 px so its adapter binds rows before
        // they are read; rows below that height would not be returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        // Only children holding the promo title view count as promo rows; any other kind of child
        // is dropped.
        return (0 until childCount).map { getChildAt(it) }.filter { it.findViewById<View>(R.id.text_title_promo_plus) != null }
    }

    private fun RecyclerView.titles() = rows().map { it.findViewById<TextView>(R.id.text_title_promo_plus).text.toString() }

    /**
     * Clicks the positive button of the latest MaterialDialog, which must already be showing.
     */
    private fun clickPositive() =
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    @Test
    fun promoListLoadsOrdersAndTakesTheUserToAPromo() {
        // Near sits at the user's latitude and Far 0.1° north of it; Pending has the largest
        // discount but no validation, so it must never appear.
        merchant("600000001", "Near", "40.0", 10)
        merchant("600000002", "Far", "40.1", 30)
        merchant("600000008", "Pending", "40.0", 50, validated = false)
        val controller = Robolectric.buildActivity(ClubActivity::class.java).setup()
        val club = controller.get()
        // With the activity as owner, ViewModelProvider returns the screen's own model, so this
        // location starts its load of nearby promos.
        ViewModelProvider(club)[ClubModelView::class.java].initLocation(Location("test").apply { latitude = 40.0; longitude = -3.0 })
        val list = club.findViewById<RecyclerView>(R.id.list_promos_club)
        // Default order is by distance, Near (distance 0) before Far, and the pending promo is
        // absent.
        waitFor { list.titles() == listOf("Near", "Far") }

        // Order by discount: the list is asked for again.
        club.findViewById<Spinner>(R.id.spinner_order_promo).setSelection(2)
        // Spinner position 2 sorts by discount: Far's 30 now comes before Near's 10.
        waitFor { list.titles() == listOf("Far", "Near") }

        // After the sort, row 1 is Near, so the detail must show its "10% off".
        list.rows()[1].findViewById<View>(R.id.click_promo).performClick()
        val toDetail = shadowOf(club).nextStartedActivityForResult
        assertEquals(INTENTREQUEST.PROMO_ACTIVITY_REQUEST, toDetail.requestCode)
        val detail = Robolectric.buildActivity(DetailClubActivity::class.java, toDetail.intent).setup().get()
        // linear_data turns visible once the promo detail has loaded.
        waitFor { detail.findViewById<View>(R.id.linear_data).visibility == View.VISIBLE }
        assertEquals("10% off", detail.findViewById<TextView>(R.id.discount_promo_detail).text.toString())

        // Asking for a ride to the merchant is confirmed through a dialog, after which the detail
        // ends with RESULT_OK.
        detail.findViewById<View>(R.id.click_ride_me_detail).performClick()
        clickPositive()
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        // The detail's result goes back to the club, which finishes and passes on a
        // SearchAddressModel whose destination is the merchant; latitude "40.0" is Near's.
        shadowOf(club).receiveResult(toDetail.intent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        assertTrue(club.isFinishing)
        val destination = shadowOf(club).resultIntent.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")!!.addresDestination!!
        assertEquals("40.0", destination.latitude)
    }

    @Test
    fun leavingDuringTheAdsCountdownEndsIt() {
        merchant("600000001", "Near", "40.0", 10)
        // A presentation image in the plus_club configuration makes the club show its ads
        // fragment; the configuration is parsed again so the app sees the change.
        Configuration.json.getAsJsonObject("plus_club").addProperty("presentation_image", "http://127.0.0.1:1/ad.png")
        FenrolixApplication.configurationApp = Gson().fromJson(Configuration.json, ConfigurationApp::class.java)
        val controller = Robolectric.buildActivity(ClubActivity::class.java).setup()
        // Two seconds in, the ads fragment's view must be up in container_ads_club.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(controller.get().supportFragmentManager.findFragmentById(R.id.container_ads_club)?.view)
        // The activity is torn down mid-countdown; any exception from the countdown's later steps
        // fails the test.
        controller.pause().stop().destroy()
        // the rest of the seven seconds pass with the screen gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    }

    @Test
    fun merchantWalletListsItsPromosAndOpensOneToEdit() {
        val client = merchant("600000003", "Mine", "40.0", 15, validated = false)
        // A promo owned by a different client; the wallet must not list it.
        Promos.all.add(PromoRecord(Promos.nextId(), Clients.add("600000004", "x"), "other", 20, "", "", listOf("1"), null))
        val wallet = Robolectric.buildActivity(WalletPlusActivity::class.java).setup().get()
        // buttonPromo switches the wallet to its list of promos.
        wallet.findViewById<View>(R.id.buttonPromo).performClick()
        val list = wallet.findViewById<RecyclerView>(R.id.list_promos)
        waitFor { list.rows().size == 1 }
        // The merchant's promo is not validated, so its state reads the pending string.
        assertEquals(wallet.getString(R.string.pending), list.rows()[0].findViewById<TextView>(R.id.item_state_promo_plus).text.toString())

        // Edit opens PromoActivity with the promo id as the id_promo extra.
        list.rows()[0].findViewById<View>(R.id.item_edit_promo_plus).performClick()
        val edit = shadowOf(wallet).nextStartedActivity
        assertEquals(PromoActivity::class.java.name, edit.component!!.className)
        assertEquals(Promos.all.first { it.owner == client }.id, edit.getStringExtra("id_promo"))
    }

    @Test
    fun promoIsCreatedWithFrontBannerAndTagsThenEditedAndDeleted() {
        val client = merchant("600000005", "Shop", "40.0", 10)
        // The promo added by merchant is cleared so the one the form creates is Promos.all[0].
        Promos.all.clear()
        val form = Robolectric.buildActivity(PromoActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.edt_detail_discount).setText("Two for one")
        form.findViewById<EditText>(R.id.edt_start_promo).setText("01/12/2026")
        form.findViewById<EditText>(R.id.edt_end_promo).setText("31/12/2026")
        (form.findViewById<LinearLayout>(R.id.grid_tags).getChildAt(1) as CheckBox).isChecked = true
        // A front banner is required before the form will send.
        takeFrontPicture(form)

        form.findViewById<View>(R.id.btn_send_promo).performClick()
        waitFor { Promos.all.size == 1 }
        val promo = Promos.all[0]
        // The second tag checkbox reaches the backend as tag id "2"; the discount was never
        // touched, so the form's starting value of 5 is sent.
        assertEquals(listOf("2"), promo.tagIds)
        assertEquals(5, promo.discount)
        // the server's ISO form of the days the form sent
        assertEquals(LocalDate.of(2026, 12, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString(), promo.beginsAt)
        // The bytes written as the camera's file arrive unchanged as the front banner.
        assertTrue(promo.frontBanner!!.bytes.contentEquals(PICTURE))
        assertEquals(client, promo.owner)

        // Opening the form with id_promo loads that promo; the description field is polled until
        // it holds the saved text.
        val edit = Robolectric.buildActivity(PromoActivity::class.java, Intent().putExtra("id_promo", promo.id)).setup().get()
        val description = edit.findViewById<EditText>(R.id.edt_detail_discount)
        waitFor { description.text.toString() == "Two for one" }
        description.setText("Three for two")
        // One press of buttonMore raises the loaded 5 to 6.
        press(edit.findViewById(R.id.buttonMore))
        edit.findViewById<View>(R.id.btn_send_promo).performClick()
        waitFor { promo.description == "Three for two" }
        assertEquals(6, promo.discount)
        // the dates the form was filled with go back unchanged
        assertEquals(LocalDate.of(2026, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant().toString(), promo.endsAt)
        // The banner is kept even though no new picture was chosen.
        assertNotNull(promo.frontBanner)

        // Delete asks for confirmation; the positive button removes the promo from the backend.
        edit.findViewById<View>(R.id.btn_delete_promo).performClick()
        clickPositive()
        waitFor { Promos.all.isEmpty() }
    }

    @Test
    fun formRefusesAPromoWithoutTagOrFrontImageAndKeepsTheDiscountIn5To100() {
        merchant("600000006", "Shop", "40.0", 10)
        Promos.all.clear()
        val form = Robolectric.buildActivity(PromoActivity::class.java).setup().get()
        form.findViewById<EditText>(R.id.edt_detail_discount).setText("Offer")
        form.findViewById<EditText>(R.id.edt_start_promo).setText("01/12/2026")
        form.findViewById<EditText>(R.id.edt_end_promo).setText("31/12/2026")
        val send = form.findViewById<View>(R.id.btn_send_promo)
        // With no tag checked, sending stops at the classification toast and nothing is created.
        send.performClick()
        assertEquals(form.getString(R.string.clasifica_tu_negocio), ShadowToast.getTextOfLatestToast())
        (form.findViewById<LinearLayout>(R.id.grid_tags).getChildAt(0) as CheckBox).isChecked = true
        // With a tag but no front image, the next refusal is front_file_empty.
        send.performClick()
        assertEquals(form.getString(R.string.front_file_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(Promos.all.isEmpty())

        val percent = form.findViewById<TextView>(R.id.tipAmountText)
        // The discount starts at 5, and a press of buttonLess leaves it at 5, the lower bound.
        press(form.findViewById(R.id.buttonLess))
        assertEquals("5%", percent.text.toString())
        // A hundred presses would reach 105 from 5, but the value stops at 100.
        repeat(100) { press(form.findViewById(R.id.buttonMore)) }
        assertEquals("100%", percent.text.toString())
    }

    @Test
    fun creationStaysClosedUntilTheProfileIsCompleteAndTheProfileSavesItsHours() {
        // A club client without the completion that merchant sets, so promo creation must stay
        // disabled.
        val client = Clients.add("600000007", "secret", "Shop")
        client.plusClub = true
        storeToken(client.authToken)
        val menu = Robolectric.buildActivity(MenuPromoActivity::class.java).setup()
        val create = menu.get().findViewById<View>(R.id.btn_create_promo)
        // The menu loads the client first; the disabled state is checked only after that.
        waitFor { FenrolixApplication.client != null }
        assertFalse(create.isEnabled)

        menu.get().findViewById<View>(R.id.btn_profile_commerce).performClick()
        val toProfile = shadowOf(menu.get()).nextStartedActivity
        val profile = Robolectric.buildActivity(ProfilePlusActivity::class.java, toProfile).setup().get()
        // The profile shows a dialog while it loads, and the form is filled only after that dialog
        // closes.
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        profile.findViewById<EditText>(R.id.edt_name_plus).setText("Shop")
        profile.findViewById<EditText>(R.id.edt_description_plus).setText("Bakery")
        (profile.findViewById<LinearLayout>(R.id.grid_tags_plus).getChildAt(0) as CheckBox).isChecked = true
        // The address comes from the search screen; receiveResult hands back Main 1 at 40.2, -3.1.
        profile.findViewById<View>(R.id.text_address_plus).performClick()
        val search = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(search.intent, INTENTREQUEST.SEARCH_ADDRESSREQUEST, Intent().putExtra("SEARCHMODEL_EXTRA",
            SearchAddressModel(addressOrigin = Address("Main 1", "40.2", "-3.1"), position = null)))
        profile.findViewById<EditText>(R.id.edt_from_monday).setText("09:00")
        profile.findViewById<EditText>(R.id.edt_to_monday).setText("14:00")
        // Sunday is marked closed, which the backend stores as "1".
        profile.findViewById<CheckBox>(R.id.chk_closed_sunday).isChecked = true
        profile.findViewById<View>(R.id.btn_save_plus).performClick()
        // Save ends the profile screen once the backend has accepted the data.
        waitFor { profile.isFinishing }

        val hours = Promos.profiles[client.id]!!.getAsJsonObject("plus_club_opening_hours")
        assertEquals("14:00", hours.getAsJsonObject("monday").get("to").asString)
        assertEquals("1", hours.getAsJsonObject("sunday").get("closed").asString)
        assertEquals("40.2", Promos.profiles[client.id]!!.get("plus_club_latitude").asString)
        // Pausing and resuming the menu reloads the now-complete client, and create becomes
        // enabled.
        menu.pause().resume()
        waitFor { create.isEnabled }
    }

    /** The front slot's camera option; the camera's picture is written where the form asked for it. */
    private fun takeFrontPicture(form: PromoActivity) {
        // An activity that resolves ACTION_IMAGE_CAPTURE is registered so the form's camera option
        // has somewhere to go.
        shadowOf(form.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera"; applicationInfo = ApplicationInfo() } })
        form.findViewById<View>(R.id.cardImageMain).performClick()
        // The image-source dialog is laid out so its rows exist; position 1 is the camera row.
        val options = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        options.layout(0, 0, 1000, 1000)
        options.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val camera = shadowOf(form).nextStartedActivityForResult
        // The picture is written to the file the form asked the camera to fill before the result
        // arrives.
        FileUtils.getFilePhoto(form, "promomain", "imageItemMain").writeBytes(PICTURE)
        // RESULT_OK with no data, so the form takes the image from that file.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    /**
     * The discount's plus and minus buttons are driven by a down and an up touch event rather than
     * by performClick.
     */
    private fun press(button: View) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    companion object {
        /**
         * Arbitrary bytes used as the camera picture and compared byte for byte with the stored
         * banner.
         */
        val PICTURE = byteArrayOf(1, 2, 3, 0, -1, 13, 10, 45, 45)
    }
}
