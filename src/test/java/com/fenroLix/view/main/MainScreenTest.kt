/*
 * Robolectric tests of the main ordering screen against the test backend. They cover a service's
 * life from fare to rating, the menu and drawer, favourites, picking a taxi on the map, extras,
 * references, credit and scheduling. setUp creates the client Ana, stores her token and loads the
 * configuration served at base, so every MainActivity built afterwards acts as her. Helpers reach
 * the screen's own MainModelView and read the current panel from fragment_container, while
 * Services, Agrupations and Wallet are changed directly to move services along and set up
 * companies. Many results arrive after the click, so assertions wait behind waitFor.
 */
package com.fenroLix.view.main

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backendstub.Agrupations
import backendstub.Backend
import backendstub.ChatServer
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Configuration
import backendstub.Favorites
import backendstub.Payments
import backendstub.Services
import backendstub.Wallet
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.FacebookSdk
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.ExtraAmount
import com.fenroLix.datamodel.ExtraNumeric
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.NotificationFirebase
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Service
import com.fenroLix.prefs
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.Constant
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.StatusService
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.AboutActivity
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.ViewQrActivity
import com.fenroLix.view.adapter.AgrupationAdapter
import com.fenroLix.view.adapter.SearchSuggestionAdapter
import com.fenroLix.view.chat.ChatListActivity
import com.fenroLix.view.chat.ChatModelView
import com.fenroLix.view.club.ClubActivity
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.myfavorites.FavoritesActivity
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.profile.ProfileActivity
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.rating.RatingDialog
import com.fenroLix.view.scheduleservices.ScheduleServicesActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.serviceFinished.PayViewActivity
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.fenroLix.view.taxiAcceptedService.TaxiComingFragment
import com.fenroLix.waitFor
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var client: ClientRecord
    /**
     * Base URL returned by useBackend, used to build the expected help links.
     */
    private lateinit var base: String

    @Before
    fun setUp() {
        base = useBackend()
        client = Clients.add("600123456", "secret", "Ana")
        storeToken(client.authToken)
        FenrolixApplication.configurationApp = Gson().fromJson(Configuration.served(base), ConfigurationApp::class.java)
    }

    /** The client's default payment method, as chosen on the payment methods screen. */
    private fun defaultPayment(methodId: String) {
        // The method is given to the client and flagged as default; every other method of hers
        // becomes non-default.
        Payments.give(client, methodId)
        Payments.of(client).forEach { it.default = it.methodId == methodId }
    }

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tests need both a selected company and the order panel, and these appear only after
        // the screen's own loads.
        waitFor { activity.model().selectedAgrupation != null && activity.panel() is OrderNowFragment }
        return activity
    }

    /**
     * With the activity as owner, ViewModelProvider returns the instance the screen itself uses,
     * so changes made through it reach the screen.
     */
    private fun MainActivity.model() = ViewModelProvider(this)[MainModelView::class.java]
    private fun MainActivity.panel(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
    /**
     * Clicks a view inside the current panel; throws if there is no panel or no such view.
     */
    private fun MainActivity.click(id: Int) = panel()!!.requireView().findViewById<View>(id).performClick()

    /** Origin and destination as the address search hands them back (result code 85). */
    private fun MainActivity.setTrip() {
        setSearchAddress(SearchAddressModel(Address(name = "Gran Vía 1", latitude = "40.4200", longitude = "-3.7050"),
            Address(name = "Atocha", street = "Atocha", latitude = "40.4070", longitude = "-3.6910"), ConfigAddressSelectionView.SELECIONMODE_DESTINATION, null))
        // The fare is requested once both addresses are set, and the trip counts as ready when it
        // has loaded.
        waitFor { model().fare.value?.status == Resource.Status.SUCCESS }
    }

    private fun MainActivity.refresh(status: Int) {
        // The broadcast makes the screen reload the service in process; the wait ends when that
        // service has the given status.
        sendBroadcast(Intent(Constant.UPDATE_SERVICE_BROADCAST))
        waitFor { model().serviceInProcess.value?.data?.rawStatus == status }
    }

    private fun RecyclerView.row(position: Int): View {
        // Laid out at 700 by 4000 px so holders exist; a position below that height gives null,
        // and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 700, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The view of a dialog the fragment shows under tag, once it is up. */
    private fun Fragment.dialogView(tag: String): View {
        waitFor { childFragmentManager.findFragmentByTag(tag)?.view != null }
        return childFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** A date and time hours from now, as the schedule pickers hand them back. */
    private fun OrderNowFragment.scheduleIn(hours: Int) {
        // Calendar rolls the day and month over, so for -1 hours just after midnight the date is
        // the previous day; the month is passed on zero-based, as Calendar gives it.
        val time = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hours) }
        setDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH))
        setTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
    }

    private fun orderAndWait(activity: MainActivity): String {
        activity.click(R.id.buttonOrderNow)
        // Once the backend accepts the order, TaxiComingFragment replaces the order panel.
        waitFor { activity.panel() is TaxiComingFragment }
        // single() also checks that this is the only service the backend holds.
        return Services.all.single().id
    }

    @Test
    fun followsAServiceFromOrderToRatingThroughNotificationsAndFindsItInMyTrips() {
        defaultPayment("6")
        val activity = start()
        activity.setTrip()
        val fare = activity.model().fare.value!!.data!!.fare!!
        // The panel's fare text is what getStringFare makes of the loaded fare with 0 as its
        // second argument.
        assertEquals(activity.model().getStringFare(fare, 0f), activity.panel()!!.requireView().findViewById<TextView>(R.id.textAbailableFare).text.toString())
        activity.click(R.id.buttonFareInfo)
        // The breakdown dialog is shown under the tag "dialogFare", and its first line is the
        // backend's first fare item.
        val breakdown = activity.panel()!!.dialogView("dialogFare").findViewById<LinearLayout>(R.id.linearBreakdown)
        assertEquals("Bajada de bandera", breakdown.getChildAt(0).findViewById<TextView>(R.id.idLabelBreakdown).text.toString())
        val id = orderAndWait(activity)
        // Ordering clears the destination field.
        assertEquals("", activity.text_destination.text.toString())

        // One advance confirms the service, and the refresh shows its title, the "Pago web"
        // payment type that method "6" gives, and the taxi's plate.
        Services.advance(id)
        activity.refresh(StatusService.STATUS_CONFIRMED)
        assertEquals(UtilsFunction.getTitleStatusService(StatusService.STATUS_CONFIRMED, activity),
            activity.panel()!!.requireView().findViewById<TextView>(R.id.titleTaxiState).text.toString())
        assertEquals("Pago web", activity.panel()!!.requireView().findViewById<TextView>(R.id.textTypeMethod).text.toString())
        assertEquals(Services.byId(id)!!.taxi!!.get("plate").asString,
            activity.panel()!!.requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV).text.toString())
        // Three more advances reach finished, which swaps in the finished panel with its pay and
        // finish buttons.
        repeat(3) { Services.advance(id) }
        activity.refresh(StatusService.STATUS_FINISHED)
        assertTrue(activity.panel() is ServiceFinishedFragment)
        activity.click(R.id.buttonPay)
        assertEquals(PayViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Finishing leads to the rating panel; setting the stars sends a rating of 4 to the
        // backend.
        activity.click(R.id.buttonFinishService)
        assertTrue(activity.panel() is RateServiceFragment)
        activity.panel()!!.requireView().findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        waitFor { Services.byId(id)!!.rate == 4 }
        // Continue returns to the order panel, ready for a new order.
        activity.click(R.id.buttonContinue)
        assertTrue(activity.panel() is OrderNowFragment)

        val trips = Robolectric.buildActivity(ServicesHistoryActivity::class.java).setup().get()
        val list = trips.findViewById<RecyclerView>(R.id.recyclerService)
        // The history adapter holds two items for this one trip.
        waitFor { list.adapter!!.itemCount == 2 }
        assertTrue(list.row(0).findViewById<TextView>(R.id.dateServiceHistory).text.startsWith(LocalDate.now().toString()))
        list.row(0).performClick()
        waitFor { trips.findViewById<View>(R.id.linearReceipt)?.visibility == View.VISIBLE }
        // Distance and time are expected from the backend's fare for the same company and points,
        // with spaces removed from the distance, so a distance of "3 km" would show as "3km".
        val trip = Agrupations.fare(Agrupations.byId("388")!!, 40.42, -3.705, 40.407, -3.691)
        assertEquals(trip.get("distance").asString.replace(" ", "") + " / " + trip.get("time").asString,
            trips.findViewById<TextView>(R.id.timeAndDistance).text.toString())
        assertTrue(trips.findViewById<TextView>(R.id.timeService).text.startsWith(LocalDate.now().toString()))
        // The total is the service's numeric total formatted as EUR.
        val total = Services.byId(id)!!.json.getAsJsonObject("numeric_amounts").get("total").asFloat
        assertEquals(UtilsFunction.getStringFormattedCurrency("EUR", total), trips.findViewById<TextView>(R.id.totalPayAmount).text.toString())
        val stars = trips.findViewById<RatingBar>(R.id.ratingBarServiceDetail)
        assertEquals(4f, stars.rating)
        // The stars on the receipt are for display only.
        assertTrue(stars.isIndicator)
    }

    @Test
    fun theRatingDialogRatesTheServiceAndCloses() {
        val activity = start()
        val order = """{"agrupacion_id":"388","direccion":{"nombre":"Gran Vía 1","latitud":"40.4200","longitud":"-3.7050"}}"""
        // The service is created directly in the backend for company 388, not through the screen.
        val id = Services.create(client, Gson().fromJson(order, JsonObject::class.java)).first!!.id
        // Four advances reach finished, as in the full flow above.
        repeat(4) { Services.advance(id) }
        var rated = false
        // The dialog needs only the service id, and its callback sets rated once the rating has
        // been sent.
        RatingDialog(activity) { rated = true }.showRatingDialog(Gson().fromJson("""{"id":"$id"}""", Service::class.java))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        // Positive sends the 5 stars; afterwards the dialog is closed and the backend holds rate
        // 5.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { rated }
        assertEquals(5, Services.byId(id)!!.rate)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun menuOpensItsScreens() {
        val activity = start()
        // Menu positions paired with the screens they open; position 9 is the help link, checked
        // below, and position 10 is not opened here.
        val expected = listOf(0 to ScheduleServicesActivity::class.java, 1 to ServicesHistoryActivity::class.java,
            2 to ProfileActivity::class.java, 3 to FavoritesActivity::class.java, 4 to DisclaimerActivity::class.java,
            5 to PaymentMethodsActivity::class.java, 6 to MessagesActivity::class.java, 7 to ClubActivity::class.java,
            8 to ViewQrActivity::class.java, 11 to AboutActivity::class.java)
        for ((position, screen) in expected) {
            // nextStartedActivity consumes each start, so each pass reads only the screen its own
            // click opened.
            activity.recycler_menu.row(position).findViewById<View>(R.id.click_item_navigation).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        activity.recycler_menu.row(9).findViewById<View>(R.id.click_item_navigation).performClick()
        val help = shadowOf(activity).nextStartedActivity.data.toString()
        assertEquals(base + "pages/help", help)
        // The help link must also answer 200 from the backend over a real connection.
        assertEquals(HttpURLConnection.HTTP_OK, (URL(help).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun aCompanyRowReusedForOneWithoutALogoShowsTheDefaultLogo() {
        val activity = start()
        // A copy of the selected company that is not marked nearest is used for both rows.
        val company = activity.model().selectedAgrupation!!.copy(isNearest = false)
        // A local resource used as the logo address, so the load needs no network.
        val logo = "android.resource://${activity.packageName}/${R.drawable.ic_nearest}"
        // Both rows are bound into one holder, as happens when a row is recycled.
        val adapter = AgrupationAdapter(arrayListOf(company.copy(logo = logo), company.copy(logo = null))) {}
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
        val image = holder.view.findViewById<ImageView>(R.id.imagen_logo)
        adapter.onBindViewHolder(holder, 0)
        // Each poll idles the main looper for 50 ms so the load can finish; the loaded logo is a
        // BitmapDrawable.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); image.drawable is BitmapDrawable }
        adapter.onBindViewHolder(holder, 1)
        // Rebinding with a null logo is followed by enough time for any late load from the first
        // bind to land.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(image.drawable is GradientDrawable) // the layout's im_logo, not the other company's logo
    }

    @Test
    fun theDrawerShowsTheRenamedAccountAndAddsOneThroughTheLogIn() {
        // A gson round trip turns the backend's record into the app's Client, which becomes the
        // current client.
        FenrolixApplication.client = Backend.gson.fromJson(Backend.gson.toJson(client), Client::class.java)
        UtilsFunction.validateClients(FenrolixApplication.client!!)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        // The profile (from the menu) renames the account while the main screen waits behind it.
        activity.recycler_menu.row(2).findViewById<View>(R.id.click_item_navigation).performClick()
        // The main screen is paused while the profile is in front, and the profile is built from
        // the intent the menu started.
        main.pause()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The profile fragment's edit action makes the name field editable.
        profile.supportFragmentManager.findFragmentById(R.id.fragmentProfile)!!.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        profile.findViewById<EditText>(R.id.userNameEditText).setText("Ana María")
        profile.findViewById<View>(R.id.buttonSaveProfile).performClick()
        waitFor { FenrolixApplication.client!!.name == "Ana María" }
        // Resuming shows the new name in the drawer.
        main.resume()
        assertEquals("Ana María", activity.text_client_name.text.toString())

        // "Add account" logs another one in; the log-in restarts the main screen with it selected.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
        Clients.add("600999888", "secret", "Luis")
        // Add account starts the log-in for a result under SELECT_USER.
        activity.btn_add_user.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(INTENTREQUEST.SELECT_USER, request.requestCode)
        val login = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        login.findViewById<EditText>(R.id.login_phone).setText("600999888")
        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<View>(R.id.email_sign_in_button).performClick()
        // the log-in screen's own start (for the result) is the latest until the main screen's
        waitFor { shadowOf(login).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        // Both accounts are kept, in that order, and only the new one is selected.
        assertEquals(listOf("Ana María" to false, "Luis" to true), prefs.clients.map { it.name to it.selected })
        // The intent the log-in started builds the restarted main screen, which shows Luis.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals("Luis", restarted.text_client_name.text.toString())
    }

    @Test
    fun theOriginIsSavedAsAFavouriteUnlessOneIsNear() {
        // Trabajo lies 0.0003° of latitude, about 33 m, north of the trip's origin, and that is
        // not near enough to stop the save below.
        Favorites.add(client, "Trabajo", Gson().fromJson("""{"nombre":"Gran Vía 4","latitud":"40.4203","longitud":"-3.7050"}""", JsonObject::class.java))
        val activity = start()
        activity.setTrip()
        activity.btn_favorite_origin.performClick()
        waitFor { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The alias typed in the dialog is saved together with the origin's own latitude.
        dialog.inputEditText!!.setText("Casa")
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.main_favorite_saved) }
        val saved = Favorites.byClient[client.id]!!.last()
        assertEquals("Casa" to "40.4200", saved.alias to saved.address.get("latitud").asString)

        // About 6 m from the saved one: not saved again.
        activity.setSearchAddress(SearchAddressModel(Address(name = "Gran Vía 1", latitude = "40.42005", longitude = "-3.7050"), null, ConfigAddressSelectionView.SELECIONMODE_ORIGIN, null))
        activity.btn_favorite_origin.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.main_favorite_exists) }
        assertEquals(2, Favorites.byClient[client.id]!!.size)
    }

    @Test
    fun aNotificationKeptAtAColdStartOpensItsService() {
        // A notification kept before the start opens the history once the screen is up, passing
        // the service id and action as extras.
        FenrolixApplication.notification = NotificationFirebase().apply { idService = "h1"; action = "pay" }
        val next = shadowOf(start()).nextStartedActivity
        assertEquals(ServicesHistoryActivity::class.java.name, next.component!!.className)
        assertEquals("h1", next.getStringExtra("id"))
        assertEquals("pay", next.getStringExtra("action"))
    }

    @Test
    fun aTaxiNearTheMapPointIsTheOneSent() {
        val activity = start()
        activity.setOriginAt(LatLng(40.4201, -3.7026)) // where the map's camera stops
        waitFor { activity.model().nearestTaxis.value?.data != null }
        // The origin text is the address the backend returns for that point.
        assertEquals("Gran Vía , 28", activity.text_origin.text.toString())
        val taxis = activity.model().nearestTaxis.value!!.data!!.taxis!!
        val taxi = taxis.first { it.license == "2077" }
        // Taxi 2077 comes from the backend's nearest-taxis answer at latitude 40.43.
        assertEquals(40.43, taxi.latitude!!, 0.0)
        // Taps on two markers, one after the other: the card shows the second.
        for (tapped in listOf(taxis.first { it.license == "1042" }, taxi)) {
            // Selecting each taxi through the model swaps in InfoTaxiFragment, and the card must
            // show that taxi's licence.
            activity.model().setTaxiSelected(tapped)
            waitFor { activity.panel() is InfoTaxiFragment }
            assertEquals(tapped.license, activity.panel()!!.requireView().findViewById<TextView>(R.id.taxiLicenseTextV2).text.toString())
        }
        // Choosing the shown taxi and ordering sends it, so after one advance the service has taxi
        // 2077.
        activity.click(R.id.buttonSelecTaxi)
        val id = orderAndWait(activity)
        Services.advance(id)
        assertEquals("2077", Services.byId(id)!!.taxi!!.get("license").asString)
        // The origin that was sent is 40.4200, not the camera point's 40.4201.
        assertEquals("40.4200", Services.byId(id)!!.json.getAsJsonObject("direccion").get("latitud").asString)

        // A company that doesn't show its taxis: no taxi of the other one stays on the map.
        activity.text_agrupation.performClick()
        // The company picker is an AlertDialog whose view is the RecyclerView; row 1 selects
        // company 512.
        val companies = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as RecyclerView
        companies.row(1).performClick()
        assertEquals("512", activity.model().selectedAgrupation!!.id)
        waitFor { activity.model().nearestTaxis.value?.data?.taxis.isNullOrEmpty() }
    }

    @Test
    fun anotherOrderShowsAtOnceWithoutTheLastMessage() {
        val activity = start()
        activity.setTrip()
        // The message becomes the order's datos_extra and must not carry over to the next order.
        activity.model().setMessage("Portal 3")
        val first = orderAndWait(activity)
        Services.advance(first)
        // set_new_service returns to ordering while the first service is still running.
        activity.click(R.id.set_new_service)
        activity.click(R.id.buttonOrderNow)
        waitFor { activity.panel() is TaxiComingFragment }
        val second = Services.byId(activity.model().serviceInProcess.value!!.data!!.id)!!
        assertEquals(2, Services.all.size)
        assertEquals(null, second.json.getAsJsonObject("direccion").get("datos_extra"))

        // From the list of services in process: the first (its taxi on the card), then the second, still searching.
        val title = { activity.panel()!!.requireView().findViewById<TextView>(R.id.titleTaxiState).text.toString() }
        val plate = { activity.panel()!!.requireView().findViewById<TextView>(R.id.taxiCarRegistrationTextV).text.toString() }
        val firstPlate = Services.byId(first)!!.taxi!!.get("plate").asString
        // Row 1 is the first service, now confirmed, and row 0 the second, still pending; each
        // pick must show its own status.
        for ((row, status) in listOf(1 to StatusService.STATUS_CONFIRMED, 0 to StatusService.STATUS_PENDING)) {
            waitFor { activity.model().serviceInProcessList.value?.data?.size == 2 }
            activity.click(R.id.btn_show_more_services)
            (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as RecyclerView).row(row)
                .findViewById<View>(R.id.linearLayout_click).performClick()
            waitFor { activity.model().serviceInProcess.value?.data?.rawStatus == status }
            assertEquals(UtilsFunction.getTitleStatusService(status, activity), title())
        }
        // The pending second service must not show the first service's plate.
        assertNotEquals(firstPlate, plate())
    }

    @Test
    fun amountExtrasKeepTheirFieldsThroughAParcel() {
        // A decimal comma and a currency sign in value check that the string comes back unchanged.
        val amount = ExtraAmount().apply { label = "Peaje"; value = "2,50 €" }
        val numeric = Gson().fromJson("""{"label":"Maleta","value":1.5}""", ExtraNumeric::class.java)
        val parcel = Parcel.obtain()
        amount.writeToParcel(parcel, 0)
        numeric.writeToParcel(parcel, 0)
        // Both objects share one parcel and are read back in the order they were written, since a
        // parcel holds values without names.
        parcel.setDataPosition(0)
        val amountRead = ExtraAmount.CREATOR.createFromParcel(parcel)
        val numericRead = ExtraNumeric.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals("Peaje" to "2,50 €", amountRead.label to amountRead.value)
        assertEquals("Maleta" to 1.5f, numericRead.label to numericRead.value)
    }

    @Test
    fun onlyTheLatestFareCounts() {
        val activity = start()
        val late = CountDownLatch(1)
        ApiServiceConexion.http.addInterceptor { chain ->
            // The fare to Alcalá answers after the one asked for next.
            if (chain.request().url().queryParameter("destination[latitude]") == "40.4819") late.await(10, TimeUnit.SECONDS)
            chain.proceed(chain.request())
        }
        // The API service is rebuilt so that its calls pass through the interceptor just added.
        ApiServiceConexion.apiService = ApiServiceConexion.create(client.authToken)
        activity.setSearchAddress(SearchAddressModel(Address(name = "Gran Vía 1", latitude = "40.4200", longitude = "-3.7050"),
            Address(name = "Alcalá", latitude = "40.4819", longitude = "-3.3644"), ConfigAddressSelectionView.SELECIONMODE_DESTINATION, null))
        // setTrip asks for the Atocha fare and waits for it while Alcalá's is still held.
        activity.setTrip()
        val fareText = activity.panel()!!.requireView().findViewById<TextView>(R.id.textAbailableFare)
        val shown = fareText.text.toString()
        // Releasing the held call lets the older Alcalá answer arrive; once no call is running,
        // the looper is idled so its handlers have run.
        late.countDown()
        val calls = (ApiServiceConexion.retrofit!!.callFactory() as OkHttpClient).dispatcher()
        waitFor { calls.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // The text still shows the Atocha fare, so the older answer was ignored.
        assertEquals(shown, fareText.text.toString())
    }

    @Test
    fun extraOptionsGoIntoTheOrder() {
        // A language among the company's own extras is listed with the languages.
        Agrupations.byId("388")!!.getAsJsonArray("extras").add(Gson().fromJson("""{"key":"idioma_de","description":"Deutsch","show":true}""", JsonObject::class.java))
        val activity = start()
        activity.setTrip()
        val order = activity.panel() as OrderNowFragment
        activity.click(R.id.buttonOptionsExtras)
        val recycler = order.dialogView("dialog").findViewById<RecyclerView>(R.id.recyclerExtraOptions)
        // Row 0 raises the passenger count to 2, row 2 toggles the option sent as "mascota", and
        // row 5 is the first language, the one just added.
        recycler.row(0).findViewById<ImageButton>(R.id.buttonIncreaseNumberPassenger).performClick()
        recycler.row(2).findViewById<View>(R.id.textExtraOption).performClick()
        recycler.row(5).findViewById<View>(R.id.textExtraOption).performClick() // the first language
        assertEquals(mapOf("idioma_de" to true), activity.model().serviceApplication.languages)
        orderAndWait(activity)
        assertEquals("2", Services.all.single().json.get("passengers").asString)
        assertEquals("mascota", Services.all.single().json.get("characteristics").asString)
    }

    @Test
    fun aRequiredReferenceMustBeWritten() {
        // The company now requires a reference, which is the message entered for the order.
        Agrupations.byId("388")!!.addProperty("reference_required", true)
        val activity = start()
        activity.setTrip()
        (activity.panel() as OrderNowFragment).scheduleIn(2) // refused: no reference
        // The backend's refusal of the reservation appears as a dialog with its message.
        waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.contentView?.text.toString() == "Esta compañía requiere una referencia" }
        activity.click(R.id.buttonOrderNow)
        // Ordering now without a message is stopped locally with a toast, and nothing reaches the
        // backend.
        assertEquals(activity.getString(R.string.oreder_now_reference_required), ShadowToast.getTextOfLatestToast())
        assertTrue(Services.all.isEmpty())
        activity.model().setMessage("Portal 3")
        orderAndWait(activity) // an order for now, not a reservation
        assertEquals("Portal 3", Services.all.single().json.getAsJsonObject("direccion").get("datos_extra").asString)
    }

    @Test
    fun notEnoughCreditStopsTheOrder() {
        defaultPayment("4")
        // Method "4" becomes the default, and the wallet of company 388 holds only 1.0.
        Wallet.addMovement(Wallet.account(client, "388"), 1.0, "recharge")
        val activity = start()
        activity.setTrip()
        // The credit check needs the customer's payment methods loaded first.
        waitFor { activity.model().paymentsAvailablesForCustomer.value?.status == Resource.Status.SUCCESS }
        activity.click(R.id.buttonOrderNow)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(activity.getString(R.string.message_credit_monedero), dialog.contentView!!.text.toString())
        assertTrue(Services.all.isEmpty())
    }

    @Test
    fun aScheduleMustBeLaterThanNow() {
        val activity = start()
        activity.setTrip()
        // Schedule first shows a dialog about the fare.
        activity.click(R.id.buttonSchedule)
        assertTrue((ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString()
            .startsWith(activity.getString(R.string.ordernos_schedule_fare_dialog)))
        val order = activity.panel() as OrderNowFragment
        // A time an hour ago is refused with a toast; two hours ahead creates the scheduled
        // service.
        for (hours in listOf(-1, 2)) {
            order.scheduleIn(hours)
            if (hours < 0) assertEquals(activity.getString(R.string.time_picker_invalid_date), ShadowToast.getTextOfLatestToast())
        }
        // The order panel works again for the next order.
        waitFor { Services.all.singleOrNull()?.status == StatusService.STATUS_SERVICE_SCHEDULED && activity.panel()!!.requireView().findViewById<View>(R.id.buttonSchedule).isEnabled }
        // After scheduling, the schedule screen's menu row (position 0) shows a count of 1.
        waitFor { activity.recycler_menu.row(0).findViewById<TextView>(R.id.text_num_item_navigation).text.toString() == "1" }
    }

    @Test
    fun anOrdersAddressesAreOfferedAgainAsLastAddresses() {
        val activity = start()
        activity.setTrip()
        orderAndWait(activity)
        // The origin field opens the address search for a result, and that intent builds the
        // search screen.
        activity.text_origin.performClick()
        val search = Robolectric.buildActivity(SelectionAddressActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        val rows = (search.findViewById<RecyclerView>(R.id.recyclerSearch).adapter as SearchSuggestionAdapter).suggerstionListFiltered
        // The suggestions are polled until the last addresses read the destination first, then the
        // origin.
        waitFor { rows.filterIsInstance<LastAddresses>().map { it.name } == listOf("Atocha", "Gran Vía 1") }
    }

    @Test
    fun theDriversMessageOpensTheChatAndCancellingWithAPenaltyWarnsFirstAndClosesIt() {
        val activity = start()
        activity.setTrip()
        val id = orderAndWait(activity)
        Services.advance(id)
        // Two advances reach waiting for the passenger, where the chat button stays hidden until
        // the driver writes.
        Services.advance(id)
        activity.refresh(StatusService.STATUS_WAITING_PASSENGER)
        val chatButton = activity.panel()!!.requireView().findViewById<View>(R.id.buttonChat)
        assertEquals(View.GONE, chatButton.visibility)
        ChatServer.driverSays(id, "Estoy en la puerta")
        // The driver's message is picked up on the next refresh, which shows the chat button.
        activity.sendBroadcast(Intent(Constant.UPDATE_SERVICE_BROADCAST))
        waitFor { chatButton.visibility == View.VISIBLE }
        chatButton.performClick()
        val chat = Robolectric.buildActivity(ChatListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The chat screen's model lists the driver's single message.
        waitFor { ViewModelProvider(chat)[ChatModelView::class.java].messages.singleOrNull()?.body?.text == "Estoy en la puerta" }

        (activity.panel() as TaxiComingFragment).verifyPenalty()
        val warning = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(warning.contentView!!.text.toString().contains("2.5 EUR"))
        warning.getActionButton(DialogAction.POSITIVE).performClick()
        // Positive opens the reasons dialog on the activity under "dialogCancelation"; picking the
        // first reason cancels the service.
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialogCancelation")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("dialogCancelation")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerReasons).row(0).performClick()
        waitFor { Services.byId(id)!!.status == StatusService.STATUS_CANCELLED && activity.panel() is OrderNowFragment }
        // The backend charged the 2.5 penalty, and the open chat screen finishes.
        assertEquals(2.5, Services.byId(id)!!.penaltyCharged, 0.0)
        waitFor { chat.isFinishing }
    }
}
