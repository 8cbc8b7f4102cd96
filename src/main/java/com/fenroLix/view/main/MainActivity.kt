/*
 * Hosts the map, a bottom sheet of panels, the side menu and the saved accounts. Each panel is a
 * fragment in fragment_container, tagged by its panel name. MainModelView's LiveData drive it:
 * serviceInProcess goes through showService, which picks the panel, and the taxi, nearest-taxi and
 * agrupation data update the card, markers and selection. The running service is refreshed by a
 * poll that repeats while the screen is resumed, and by local broadcasts. Addresses come from the
 * map camera, the address search or the club, and all of them go through setSearchAddress.
 */
package com.fenroLix.view.main

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AddressOrigin
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.MenuNavigation
import com.fenroLix.datamodel.PositionDestination
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.Taxi
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters
import com.fenroLix.prefs
import com.fenroLix.utils.Constant
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.MENU
import com.fenroLix.utils.StatusService
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.AboutActivity
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.ViewQrActivity
import com.fenroLix.view.adapter.AgrupationAdapter
import com.fenroLix.view.adapter.MenuNavigationAdapter
import com.fenroLix.view.adapter.ServiceListAdapter
import com.fenroLix.view.adapter.UsersListAdapter
import com.fenroLix.view.club.ClubActivity
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.myfavorites.FavoritesActivity
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.profile.ProfileActivity
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.scheduleservices.ScheduleServicesActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.fenroLix.view.taxiAcceptedService.TaxiComingFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The main screen: map, the order panel or the panel of the service in process (by its status),
 * the side menu and the saved accounts.
 */
class MainActivity : AppCompatActivity(), MainInterface, OrderNowFragment.OnOrderNowFragmentListener,
    InfoTaxiFragment.OnTaxiInfoListener, ServiceFinishedFragment.OnServiceIsFinished,
    RateServiceFragment.OnServiceRated, CancelationReasonDialogFragment.ListenerCancelationReason {

    companion object {
        /**
         * These names are both the values of panel and the fragment tags used in
         * fragment_container.
         */
        private const val ORDER = "order"
        private const val TAXI_INFO = "taxi_info"
        private const val TAXI_COMING = "taxi_coming"
        private const val FINISHED = "finished"
        private const val RATE = "rate"
        /**
         * These are the statuses that get a service panel. A service with any other rawStatus
         * falls back to the order panel.
         */
        private val FOLLOWED = listOf(StatusService.STATUS_PENDING, StatusService.STATUS_PROCESING,
            StatusService.STATUS_ATTENDED, StatusService.STATUS_CONFIRMED, StatusService.STATUS_IN_PROCESS,
            StatusService.STATUS_FINISHED, StatusService.STATUS_WAITING_PASSENGER,
            StatusService.STATUS_ABSENT_PASSENGER, StatusService.STATUS_WAITING_TAXI_CONFIRMATION)
    }

    private lateinit var modelView: MainModelView
    private lateinit var menuAdapter: MenuNavigationAdapter
    private lateinit var bottomSheet: BottomSheetBehavior<*>
    private var map: GoogleMap? = null
    // The markers are removed and rebuilt on every showTaxis, so none outlive a new taxi list.
    private var taxiMarkers = listOf<Marker>()
    // This is null until the first showPanel call in onCreate.
    private var panel: String? = null
    /** The service the taxi or finished panel was made for. */
    private var panelService: String? = null
    // This is true while the user prepares a new order with a service still running. It makes
    // showService leave the order panel alone.
    private var newService = false
    private var deleteUsers = false
    // Only one list dialog (services or agrupations) is kept, so a pick can dismiss it.
    private var dialog: AlertDialog? = null
    /** Finished services the user has closed (rated or skipped): not shown again. */
    private val closedServices = HashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            modelView.loadServiceInProcess()
            // The runnable reposts itself after each load. onPause removes it, so polling runs
            // only while the screen is resumed.
            handler.postDelayed(this, Constant.TIMER_IN_PROCESS_SERVICE)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Constant.UPDATE_SERVICE_BROADCAST -> modelView.loadServiceInProcess()
                Constant.IN_PROCESS_BROADCAST -> modelView.loadServiceInProcessList()
                Constant.UPDATE_SCHEDULED_BROADCAST -> loadNumScheduled()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        modelView = ViewModelProvider(this)[MainModelView::class.java]
        bottomSheet = BottomSheetBehavior.from(fragment_container)

        val mapFragment = SupportMapFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit()
        mapFragment.getMapAsync {
            map = it
            viewHasChange()
            // The click is consumed only when the marker's tag is a Taxi. Other markers keep the
            // map's default behaviour.
            it.setOnMarkerClickListener { marker -> (marker.tag as? Taxi)?.let { taxi -> modelView.setTaxiSelected(taxi) } != null }
            // Every camera stop sends a reverse-geocode request, and its answer becomes the
            // origin.
            it.setOnCameraIdleListener { setOriginAt(it.cameraPosition.target) }
            showTaxis()
        }

        initMenu()
        initUsers()
        btn_menu.setOnClickListener { drawer_layout.openDrawer(GravityCompat.START) }
        text_agrupation.setOnClickListener { showAgrupations() }
        text_origin.setOnClickListener { openAddressSearch(ConfigAddressSelectionView.SELECIONMODE_ORIGIN) }
        text_destination.setOnClickListener { openAddressSearch(ConfigAddressSelectionView.SELECIONMODE_DESTINATION) }
        btn_favorite_origin.setOnClickListener { saveOriginAsFavorite() }

        modelView.serviceInProcess.observe(this) { showService(it?.data) }
        // The card shows the taxi last tapped.
        modelView.taxi.observe(this) {
            // A new taxi rebuilds the card even when it is already shown, so it reflects the
            // latest tap. While a service panel is up, taps are ignored.
            if (it != null && (panel == ORDER || panel == TAXI_INFO)) showPanel(TAXI_INFO, fresh = true)
        }
        modelView.nearestTaxis.observe(this) { showTaxis() }
        modelView.agrupations.observe(this) { resource ->
            val list = resource?.data
            if (resource?.status == Resource.Status.SUCCESS && list != null && list.isNotEmpty()
                && list.none { it.id == modelView.selectedAgrupation?.id }) {
                // The agrupation is changed only when the selected one is missing from the loaded
                // list. For example, if the selection is A and the list is [B, C] with C nearest,
                // C is picked; if none is nearest, B is picked.
                selectAgrupation(list.firstOrNull { it.isNearest } ?: list[0])
            }
        }

        modelView.loadAgrupation(UtilsFunction.getAgrupationID()).observe(this) {
            // The stored agrupation is applied only when none is selected yet, so a choice already
            // made is kept.
            if (it?.status == Resource.Status.SUCCESS && it.data != null && modelView.selectedAgrupation == null) selectAgrupation(it.data)
        }
        showPanel(ORDER)
        modelView.loadServiceInProcess()
        // A tray notification tapped at a cold start was kept by the splash: its service opens in the history.
        FenrolixApplication.notification?.let {
            FenrolixApplication.notification = null
            startActivity(Intent(this, ServicesHistoryActivity::class.java).putExtra("id", it.idService).putExtra("action", it.action))
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter().apply {
            addAction(Constant.UPDATE_SERVICE_BROADCAST)
            addAction(Constant.IN_PROCESS_BROADCAST)
            addAction(Constant.UPDATE_SCHEDULED_BROADCAST)
        }
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        modelView.loadPaymentsForCustomer()
        loadNumScheduled()
        showUsers()
        // The first poll waits one interval, since onCreate has already loaded the service once.
        handler.postDelayed(poll, Constant.TIMER_IN_PROCESS_SERVICE)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
        handler.removeCallbacks(poll)
    }

    /** The panel for the service's status; no service (or one no longer followed) shows the order panel. */
    private fun showService(service: Service?) {
        if (service == null || service.rawStatus !in FOLLOWED || closedServices.contains(service.id)) {
            // While the taxi card or the rating panel is up, they stay open even though there is
            // no followed service.
            if (panel != ORDER && panel != TAXI_INFO && panel != RATE) showPanel(ORDER)
            return
        }
        if (newService) return
        // Another service gets a panel of its own: nothing of the one shown before stays.
        val another = service.id != panelService
        panelService = service.id
        if (service.rawStatus == StatusService.STATUS_FINISHED) {
            // Once rating has started, later polls of the finished service leave the rating panel
            // in place. They only update the finished fragment if one exists.
            if (panel != RATE) showPanel(FINISHED, another)
            (supportFragmentManager.findFragmentByTag(FINISHED) as? ServiceFinishedFragment)
                ?.takeIf { it.view != null }?.updateUI(service.rawStatus, service.canBePaid)
        } else {
            showPanel(TAXI_COMING, another)
            (supportFragmentManager.findFragmentByTag(TAXI_COMING) as? TaxiComingFragment)
                ?.takeIf { it.view != null }?.updateUI(service.rawStatus, bottomSheet.state)
        }
    }

    /** Shows the panel name; one already shown is kept unless fresh asks for a new one. */
    private fun showPanel(name: String, fresh: Boolean = false) {
        // If the same panel is already attached, nothing is replaced, so polls don't rebuild the
        // fragment every time.
        if (!fresh && panel == name && supportFragmentManager.findFragmentByTag(name) != null) return
        panel = name
        val fragment: Fragment = when (name) {
            TAXI_INFO -> InfoTaxiFragment()
            TAXI_COMING -> TaxiComingFragment()
            FINISHED -> ServiceFinishedFragment()
            RATE -> RateServiceFragment()
            else -> OrderNowFragment()
        }
        // commitNow runs the transaction at once. This is why showService can find the new
        // fragment by tag right after this call.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment, name).commitNow()
    }

    // MainInterface

    override fun viewHasChange() {
        // The map's bottom padding follows the panel's height, so the map's controls and centre
        // sit above the sheet.
        map?.setPadding(0, 0, 0, fragment_container.height)
    }

    override fun openListServices() {
        // Nothing opens until the list of running services has been loaded.
        val list = modelView.serviceInProcessList.value?.data ?: return
        val recycler = RecyclerView(this)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = ServiceListAdapter(list) { service ->
            dialog?.dismiss()
            // Picking a running service ends new-order mode, so showService can show that
            // service's panel.
            newService = false
            modelView.selectService(service)
        }
        dialog = UtilsFunction.showAlertDialog(this, recycler, getString(R.string.main_services_in_process)).also { it.show() }
    }

    override fun setNewService() {
        newService = true
        modelView.newServiceApplication()
        showPanel(ORDER)
    }

    override fun setCollapsedHeight(height: Int) {
        bottomSheet.peekHeight = height
    }

    // Fragment listeners

    override fun onButtonOrderNow() {
        modelView.orderService().observe(this) {
            if (it?.status == Resource.Status.SUCCESS) {
                newService = false
                // After a successful order the application is reset and the destination text
                // cleared. The answered service then takes the panel through showService.
                modelView.newServiceApplication()
                text_destination.text = ""
                showService(it.data)
                loadNumScheduled()
            } else {
                UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), it?.error?.message ?: getString(R.string.failed_conexion))
                // On failure the date chosen for the order is dropped from the application.
                modelView.serviceApplication.dateService = null
            }
            // A fresh order panel: its order and schedule buttons work again.
            if (panel == ORDER) showPanel(ORDER, fresh = true)
        }
    }

    override fun onTaxiSelected(confirm: Boolean) {
        showPanel(ORDER)
    }

    override fun onFinishServiceButton() {
        showPanel(RATE)
    }

    override fun onServiceFinisgRating() {
        // The rated or skipped service is remembered, so later polls that still report it finished
        // don't reopen its panel.
        modelView.serviceInProcess.value?.data?.id?.let { closedServices.add(it) }
        modelView.newServiceApplication()
        showPanel(ORDER)
        modelView.loadServiceInProcess()
    }

    override fun onCancelationClicked(cancelation: Extra) {
        Toast.makeText(this, cancelation.description, Toast.LENGTH_SHORT).show()
    }

    // Addresses (result of the address search, code 85) and agrupation

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // && binds tighter than ||, so this accepts either the address search's result code or the
        // club's RESULT_OK for the promo request. ClubActivity forwards that case from its detail.
        if (resultCode == INTENTREQUEST.SEARCH_ADDRESSREQUEST || requestCode == INTENTREQUEST.PROMO_ACTIVITY_REQUEST && resultCode == RESULT_OK)
            data?.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")?.let { setSearchAddress(it) }
    }

    /** The address search, with origin (12) or destination (13) in focus; it answers with result code 85. */
    private fun openAddressSearch(modeSelection: Int) {
        val search = SearchAddressModel(modeSelection = modeSelection, position = null)
        startActivityForResult(Intent(this, SelectionAddressActivity::class.java).putExtra("SEARCHMODEL_EXTRA", search), INTENTREQUEST.SEARCH_ADDRESSREQUEST)
    }

    /** Takes the origin and destination the address search chose. */
    fun setSearchAddress(search: SearchAddressModel) {
        val application = modelView.serviceApplication
        search.addressOrigin?.let {
            // Each new origin reloads the agrupations around its coordinates.
            application.originDirection = AddressOrigin.addressOrigin(it)
            text_origin.text = application.originDirection?.name
            if (it.latitude != null && it.longitude != null)
                modelView.loadAgrupations(it.latitude.toDouble(), it.longitude.toDouble())
        }
        search.addresDestination?.let {
            if (it.latitude != null && it.longitude != null)
                application.destination = PositionDestination(it.latitude.toDouble(), it.longitude.toDouble())
            application.destinationDirection = when {
                TextUtils.isEmpty(it.street) -> it.name
                TextUtils.isEmpty(it.number) -> it.street
                else -> "${it.street}, ${it.number}"
            }
            text_destination.text = application.destinationDirection
        }
        // Nearest taxis and fare are reloaded after every call, whether it brought an origin, a
        // destination or both.
        modelView.loadTaxisNearest()
        modelView.loadFare()
    }

    /** The point the map's camera stopped on becomes the origin, as the backend names it. */
    fun setOriginAt(target: LatLng) {
        GeoCodeRepository().geoCodeReverse(GeocodeReverseParameters(target.latitude, target.longitude)).observe(this) {
            // An answer without data is ignored, and the origin stays as it was.
            it?.data?.let { address -> setSearchAddress(SearchAddressModel(address, null, ConfigAddressSelectionView.SELECIONMODE_ORIGIN, null)) }
        }
    }

    /** A marker for each nearby taxi; a tap on one shows its card (InfoTaxiFragment). */
    private fun showTaxis() {
        taxiMarkers.forEach { it.remove() }
        // Taxis missing a latitude or longitude get no marker. While map is null, addMarker yields
        // null and nothing is kept, so showTaxis is called again once the map is ready.
        taxiMarkers = modelView.nearestTaxis.value?.data?.taxis.orEmpty().mapNotNull { taxi ->
            val position = LatLng(taxi.latitude ?: return@mapNotNull null, taxi.longitude ?: return@mapNotNull null)
            map?.addMarker(MarkerOptions().position(position).title(taxi.name))?.apply { tag = taxi }
        }
    }

    /** Saves the origin as a favourite under an alias, unless one lies within MAXIMUM_METERS_TO_BE_FAVORITE of it. */
    private fun saveOriginAsFavorite() {
        // Without an origin nothing happens.
        val origin = modelView.serviceApplication.originDirection ?: return
        modelView.isOriginFavorite().observe(this) { favorite ->
            if (favorite) Toast.makeText(this, R.string.main_favorite_exists, Toast.LENGTH_SHORT).show()
            else MaterialDialog.Builder(this).title(R.string.main_favorite_origin)
                .input(getString(R.string.main_favorite_alias), origin.name) { _, alias ->
                    modelView.createFavorite(alias.toString()).observe(this) {
                        // The toast shows the saved message on success, or the server's error text
                        // otherwise.
                        Toast.makeText(this, if (it?.status == Resource.Status.SUCCESS) getString(R.string.main_favorite_saved)
                            else it?.error?.message, Toast.LENGTH_SHORT).show()
                    }
                }.show()
        }
    }

    private fun selectAgrupation(agrupation: com.fenroLix.datamodel.Agrupation) {
        text_agrupation.text = agrupation.name
        modelView.setAgrupation(agrupation)
        // The order panel is rebuilt so it works with the new agrupation.
        if (panel == ORDER) showPanel(ORDER, fresh = true)
    }

    private fun showAgrupations() {
        val list = modelView.agrupations.value?.data ?: return
        val recycler = RecyclerView(this)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = AgrupationAdapter(list) {
            dialog?.dismiss()
            selectAgrupation(it)
        }
        dialog = UtilsFunction.showAlertDialog(this, recycler, getString(R.string.main_agrupations)).also { it.show() }
    }

    // Side menu

    private fun initMenu() {
        menuAdapter = MenuNavigationAdapter { openMenu(it.id) }
        recycler_menu.layoutManager = LinearLayoutManager(this)
        recycler_menu.adapter = menuAdapter
        listOf(
            MenuNavigation(MENU.RESERVATIONS, R.string.menu_reservations, R.drawable.ic_alarm, false),
            MenuNavigation(MENU.MY_TRIPS, R.string.menu_my_trips, R.drawable.ic_en_curso, false),
            MenuNavigation(MENU.ACCOUNT, R.string.menu_account, R.drawable.ic_placeholder, false),
            MenuNavigation(MENU.FAVORITE, R.string.menu_favorites, R.drawable.ic_favorite_24dp, false),
            MenuNavigation(MENU.LEGACY, R.string.menu_legacy, R.drawable.ic_info, false),
            MenuNavigation(MENU.PAYMENT, R.string.menu_payment_methods, R.drawable.ic_credit_card_black_24dp, false),
            MenuNavigation(MENU.MESSAGES, R.string.menu_messages, R.drawable.ic_message, false),
            MenuNavigation(MENU.CLUB, R.string.menu_club, R.drawable.ic_offer, false),
            MenuNavigation(MENU.ACCESS_PLUS, R.string.menu_access_plus, R.drawable.ic_wallet_promo, false),
            MenuNavigation(MENU.HELP, R.string.menu_help, R.drawable.ic_info, false),
            MenuNavigation(MENU.PRIVACY, R.string.menu_privacy, R.drawable.ic_info, false),
            MenuNavigation(MENU.ABOUT, R.string.menu_about, R.drawable.ic_info, false)
        ).forEach { menuAdapter.addMenu(it) }
    }

    /** Opens the screen of a menu key. */
    private fun openMenu(id: String) {
        drawer_layout.closeDrawers()
        when (id) {
            MENU.RESERVATIONS -> startActivity(Intent(this, ScheduleServicesActivity::class.java))
            MENU.MY_TRIPS -> startActivity(Intent(this, ServicesHistoryActivity::class.java))
            MENU.FAVORITE -> startActivity(Intent(this, FavoritesActivity::class.java))
            MENU.MESSAGES -> startActivity(Intent(this, MessagesActivity::class.java))
            // The club is opened for a result, so a destination picked from a promo comes back
            // through onActivityResult.
            MENU.CLUB -> startActivityForResult(Intent(this, ClubActivity::class.java), INTENTREQUEST.PROMO_ACTIVITY_REQUEST)
            MENU.ACCOUNT -> startActivityForResult(Intent(this, ProfileActivity::class.java), INTENTREQUEST.PROFILE_ACTIVITY_REQUEST)
            MENU.LEGACY -> startActivity(Intent(this, DisclaimerActivity::class.java)
                .putExtra("title", getString(R.string.menu_legacy))
                .putExtra("url_conditions", UtilsFunction.getConditionsTermsURL()))
            MENU.PAYMENT -> startActivity(Intent(this, PaymentMethodsActivity::class.java))
            // The access-plus entry opens the QR screen in its plus mode.
            MENU.ACCESS_PLUS -> startActivity(Intent(this, ViewQrActivity::class.java).putExtra("QR_PLUS", true))
            MENU.HELP -> UtilsFunction.openBrowser(this, UtilsFunction.getHelpMenuURL())
            MENU.PRIVACY -> UtilsFunction.openBrowser(this, UtilsFunction.getPrivacyURL())
            MENU.ABOUT -> startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    private fun loadNumScheduled() {
        ServiceRepository().getScheduleServices().observe(this) {
            // The menu counter changes only on success. A failed load keeps the old number.
            if (it?.status == Resource.Status.SUCCESS) menuAdapter.updateNumScheduled(it.data?.size ?: 0)
        }
    }

    // Saved accounts (prefs.clients): a tap switches to the account, delete mode removes one, "add account" opens
    // the log-in, which restarts this screen with the account logged in as the selected one

    private fun initUsers() {
        recycler_users.layoutManager = LinearLayoutManager(this)
        btn_edit_users.setOnClickListener {
            deleteUsers = !deleteUsers
            showUsers()
        }
        btn_add_user.setOnClickListener { startActivityForResult(Intent(this, LoginActivity::class.java), INTENTREQUEST.SELECT_USER) }
    }

    private fun showUsers() {
        text_client_name.text = FenrolixApplication.client?.name
        // The adapter is rebuilt on every call with the current delete mode and the stored
        // accounts.
        recycler_users.adapter = UsersListAdapter(deleteUsers, prefs.clients) { client, delete ->
            if (delete) {
                // Deleting filters the account out by id and stores the new list.
                prefs.clients = ArrayList(prefs.clients.filter { it.id != client.id })
            } else if (!client.selected) {
                // The token is stored and set on the HTTP client first, so every later request
                // runs as the new account.
                prefs.token = client.auth_token ?: ""
                ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
                FenrolixApplication.client = client
                UtilsFunction.validateClients(client)
                // Closed services belong to the previous account, so the set is emptied.
                closedServices.clear()
                setNewService()
                // setNewService resets the application and shows the order panel. newService is
                // then cleared so the new account's running service can take the panel when
                // loadServiceInProcess answers.
                newService = false
                modelView.loadServiceInProcess()
                drawer_layout.closeDrawers()
            }
            // The list is redrawn after a delete or a switch, showing the current name and
            // selection.
            showUsers()
        }
    }
}
