/*
 * Shows a wallet screen with two modes that share one layout: a list of account movements for the
 * group picked in a balance spinner, and a paged list of promos. Both modes live in this activity,
 * and the promoCheck flag records which one is on screen. The back button, the toolbar and the
 * promo button switch between the modes through showPromo. The activity gets its data from
 * WalletViewModel through LiveData observers and asks it for older or newer movements, promo
 * pages, groups, the balance and the last known location. Each list has its own loading flag, so
 * only one request per list is in flight while the user scrolls.
 */
package com.fenroLix.view.wallet

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.promo.Promo
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.UtilsFunction.Companion.showDialogAlert
import com.fenroLix.view.adapter.AgrupationSpinnerAdapter
import com.fenroLix.view.adapter.MovementAdapter
import com.fenroLix.view.adapter.PromoListAdapter
import com.fenroLix.view.club.MenuPromoActivity
import com.fenroLix.view.club.PromoActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton

class WalletPlusActivity : AppCompatActivity()
{

    /**
     * Guards movement paging. Scrolling and pull-to-refresh set it, and the movement observer
     * clears it whenever data arrives.
     */
    private var isLoading: Boolean = false
    /**
     * Guards promo paging. It is set by the scroll callback and cleared by the promo observer on
     * both success and failure.
     */
    private var isLoadingPromo: Boolean = false
    /**
     * Written by the movement scroll listener with the last visible position when older movements
     * are requested.
     */
    private var lastItemVisible: Int = 0
    private lateinit var modelView: WalletViewModel
    private var adapterSpinner: AgrupationSpinnerAdapter? = null
    private var progressDialog: MaterialDialog? = null
    /**
     * True while the promo mode is shown. Back, up and the piggy bank menu item use it to return
     * to the movement mode before leaving the screen.
     */
    private var promoCheck = false
    private var adapterPromo: PromoListAdapter? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * This list is shared by reference with PromoListAdapter, so it is changed in place, never
     * replaced, and the adapter is notified after each change.
     */
    private val arrayPromos = ArrayList<Promo>()

    // Added again on every resume: LiveData keeps one registration of the same observer.
    private val balanceObserver = Observer<Agrupation> { adapterSpinner?.notifyDataSetChanged() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_plus)
        modelView = ViewModelProvider(this).get(WalletViewModel::class.java)

        // Without both location permissions a toast is shown and finish() is requested. With them,
        // the last known location is handed to the view model.
        if (PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            initLocationClient()
        } else {
            Toast.makeText(baseContext, baseContext.getString(R.string.permissions_location_not_granted), Toast.LENGTH_SHORT).show()
            finish()
        }

        initToolbar()
        iniSpinnerBalance()

        initReclyclerPromos()

        //Lista de movimientos
        initMovementList()

        // The reload and transfer buttons stay disabled until the group observer in
        // iniSpinnerBalance receives a non-empty successful result. The movement spinner runs
        // until the movement observer first fires.
        modelView.getHelp()
        //Mostrat el loader mientras llega el balance
        findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
        findViewById<Button>(R.id.buttonReload).isEnabled = false
        findViewById<Button>(R.id.buttonTransfer).isEnabled = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        val item: MenuItem? = menu.findItem(R.id.action_piggy_bank)
        val icon: Drawable? = item?.icon

        // item is null when the menu has no piggy bank entry, and the null icon is then passed
        // through as is.
        ColorUtil.setColorMenuItem(icon, this)

        return super.onCreateOptionsMenu(menu)
    }


    @SuppressLint("MissingPermission")
    private fun initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The lastLocation task can succeed with a null location when none is cached, and that
        // null is passed on unchanged.
        fusedLocationClient.lastLocation.addOnSuccessListener { location -> modelView.initLocation(location) }
    }

    /**
     * Swaps which views are visible, the toolbar title, the section label and the promo button
     * colour. The empty placeholder is chosen from the current arrayPromos size. For example, with
     * 0 promos loaded the list is hidden and the placeholder is shown.
     */
    private fun showPromo(visible: Boolean) {
        promoCheck = visible
        if (visible) {
            findViewById<Toolbar>(R.id.toolbarWallet).setTitle(R.string.promo)
            if (arrayPromos.size == 0) {
                findViewById<View>(R.id.list_promos).hide()
                findViewById<View>(R.id.empty_list_promo).show()

            } else {
                findViewById<View>(R.id.list_promos).show()
                findViewById<View>(R.id.empty_list_promo).hide()
            }


            findViewById<FloatingActionButton>(R.id.buttonAddPromo).show()
            findViewById<SwipeRefreshLayout>(R.id.refreshView_promo).show()
            findViewById<SwipeRefreshLayout>(R.id.refreshView).hide()
            findViewById<FloatingActionButton>(R.id.buttonHelp).hide()
            findViewById<Group>(R.id.emptyMovementGroup).hide()

            findViewById<TextView>(R.id.textView37).text = getString(R.string.active_campaigns)
            findViewById<TextView>(R.id.textCurrency).hide()

            findViewById<Button>(R.id.buttonPromo).setTextColor(ContextCompat.getColor(this, R.color.light_grey))
            // setTint exists only from API 21. It acts on the left compound drawable, which the
            // promo button must have.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.buttonPromo).compoundDrawables[0].setTint(ContextCompat.getColor(this, R.color.light_grey))
            }

        } else {
            findViewById<Toolbar>(R.id.toolbarWallet).setTitle(R.string.title_activity_wallet)
            findViewById<View>(R.id.empty_list_promo).hide()
            findViewById<FloatingActionButton>(R.id.buttonAddPromo).hide()
            findViewById<SwipeRefreshLayout>(R.id.refreshView_promo).hide()
            findViewById<SwipeRefreshLayout>(R.id.refreshView).show()
            findViewById<FloatingActionButton>(R.id.buttonHelp).show()
            findViewById<TextView>(R.id.textView37).text = getString(R.string.wallet_movement_title)
            findViewById<TextView>(R.id.textCurrency).show()
            findViewById<Button>(R.id.buttonPromo).setTextColor(ContextCompat.getColor(this, android.R.color.black))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.buttonPromo).compoundDrawables[0].setTint(ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }

    }

    /**
     * Starts the promo list over: the shared list is emptied and the first page is requested with
     * offset "0".
     */
    private fun getPromos() {
        clearList()
        getListPromo("0")
    }


    private fun initReclyclerPromos() {

        findViewById<FloatingActionButton>(R.id.buttonAddPromo).setOnClickListener {
            startActivity(Intent(this, MenuPromoActivity::class.java))
        }

        // Toggles the mode, so pressing the button again returns to the movements.
        findViewById<Button>(R.id.buttonPromo).setOnClickListener {
            showPromo(!promoCheck)
        }

        findViewById<SwipeRefreshLayout>(R.id.refreshView_promo).setOnRefreshListener { getPromos() }

        adapterPromo = PromoListAdapter(arrayPromos, true) { promo, _, _, _, _ ->
            startActivity(Intent(this, PromoActivity::class.java).apply {
                putExtra("id_promo", promo.id)
            })
        }

        val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val callback = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val itemCount = recyclerView.layoutManager?.itemCount
                // Fires when the scroll state changes and the last visible position is the final
                // item. With 20 promos, position 19 gives 20 == 19 + 1, and the next request uses
                // offset "20". isLoadingPromo prevents a second request until the observer clears
                // it.
                if (!isLoadingPromo && itemCount == manager.findLastVisibleItemPosition() + 1) {
                    isLoadingPromo = true
                    getListPromo(arrayPromos.size.toString())

                }
            }
        }
        findViewById<RecyclerView>(R.id.list_promos).run {
            layoutManager = manager
            adapter = adapterPromo
            recycledViewPool.clear()
            addOnScrollListener(callback)
        }
    }

    /**
     * Stops the promo pull-to-refresh spinner and sets the adapter's isLoading flag before
     * redrawing it, so the adapter can reflect the pending page.
     */
    private fun showLoading() {
        findViewById<SwipeRefreshLayout>(R.id.refreshView_promo).isRefreshing = false
        adapterPromo?.isLoading = true
        adapterPromo?.notifyDataSetChanged()
    }

    private fun clearList() {
        arrayPromos.clear()
    }

    /**
     * offset is the number of promos already held, sent as a string. Each call observes the
     * LiveData returned for that offset with this activity as owner. New promos are appended to
     * arrayPromos, never replacing earlier pages.
     */
    private fun getListPromo(offset: String) {
        showLoading()
        modelView.getListPromos(offset).observe(this, {
            val promoResponse = it.data
            // A success with null data is handled like a failure: the flags are reset and a toast
            // is shown.
            if (it.status == Resource.Status.SUCCESS && promoResponse != null) {
                if (promoResponse.promos.size != 0) {
                    arrayPromos.addAll(promoResponse.promos)
                }
                isLoadingPromo = false
                adapterPromo?.isLoading = false
                adapterPromo?.notifyDataSetChanged()
                // The list or placeholder toggle is skipped while the movement mode is shown.
                // showPromo does the same check when the user switches modes.
                if (promoCheck) {
                    if (arrayPromos.size == 0) {
                        findViewById<View>(R.id.list_promos).hide()
                        findViewById<View>(R.id.empty_list_promo).show()

                    } else {
                        findViewById<View>(R.id.list_promos).show()
                        findViewById<View>(R.id.empty_list_promo).hide()
                    }
                }
            } else {
                // Cleared on failure too, so scrolling can ask for the page again.
                isLoadingPromo = false
                adapterPromo?.isLoading = false
                adapterPromo?.notifyDataSetChanged()

                // Falls back to the literal "Error" when the resource carries no error message.
                longToast(it.error?.message ?: "Error")
                if (promoCheck) {
                    if (arrayPromos.size == 0) {
                        findViewById<View>(R.id.list_promos).hide()
                        findViewById<View>(R.id.empty_list_promo).show()
                    } else {
                        findViewById<View>(R.id.list_promos).show()
                        findViewById<View>(R.id.empty_list_promo).hide()
                    }
                }
            }
        })
    }

    private fun initMovementList() {

        val viewManager = LinearLayoutManager(baseContext)

        // The adapter wraps the view model's movementArray directly. The view model fills that
        // list, and the observer below only redraws.
        val adapterMovement = MovementAdapter(modelView.movementArray)
        findViewById<RecyclerView>(R.id.list_movements).adapter = adapterMovement

        viewManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.list_movements).layoutManager = viewManager

        // Runs on every emission, including a null one. Null skips only the redraw, so the loading
        // flag and the refresh spinner are still cleared and the empty group follows the adapter's
        // current count.
        modelView.liveDatamovementArray.observe(this, {
            if (it != null) {
                adapterMovement.notifyDataSetChanged()
            }
            isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = false

            if (adapterMovement.itemCount <= 0)
                findViewById<Group>(R.id.emptyMovementGroup).visibility = View.VISIBLE
            else
                findViewById<Group>(R.id.emptyMovementGroup).visibility = View.GONE
        })

        val movementListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is allowed only while item 0 is fully visible. Otherwise a swipe
                // down in the middle of the list would start a refresh instead of scrolling.
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isEnabled =
                    viewManager.findFirstCompletelyVisibleItemPosition() == 0
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val limit = recyclerView.adapter?.itemCount ?: 0

                // With 10 movements this fires when the last fully visible position is 7 or more
                // and the list is not scrolled to its top. The isLoading flag keeps one request in
                // flight at a time.
                if (!isLoading
                        && viewManager.findLastCompletelyVisibleItemPosition() >= limit - 3
                        && viewManager.findFirstCompletelyVisibleItemPosition() != 0) {

                    isLoading = true
                    modelView.getOlderMovement()
                    lastItemVisible = viewManager.findLastVisibleItemPosition()
                }
            }
        }

        findViewById<RecyclerView>(R.id.list_movements).addOnScrollListener(movementListener)

        // Pulling down asks for newer movements. The spinner stops when liveDatamovementArray
        // emits.
        findViewById<SwipeRefreshLayout>(R.id.refreshView).setOnRefreshListener { refreshTable() }

        findViewById<FloatingActionButton>(R.id.buttonHelp).setOnClickListener {
            val ft = supportFragmentManager.beginTransaction()
            val helpFragment = HelpMovementFragment()
            helpFragment.show(ft, "dialog")
        }

        findViewById<Button>(R.id.buttonReload).setOnClickListener {
            startActivity(Intent(this, ReloadActivity::class.java).apply {
                // The id is read from selectedAgrupation, which is set only when the spinner
                // reports a selection, so the extra may be null.
                putExtra("ID_AGRUPACION", modelView.selectedAgrupation?.id)
            })

        }
        findViewById<Button>(R.id.buttonTransfer).setOnClickListener {
            startActivity(Intent(this, TransferActivity::class.java).apply {
                putExtra("CLUB_TRANSFER", true)
                // Passes the whole selected group object rather than its id, together with a flag
                // telling TransferActivity that the transfer starts from this screen.
                putExtra("AGRUPATION", modelView.selectedAgrupation)
            })
        }
    }

    /**
     * Sets isLoading first so the scroll listener cannot request older movements while the newer
     * ones load.
     */
    private fun refreshTable() {
        isLoading = true
        modelView.getNewerMovement()
    }


    private fun iniSpinnerBalance() {
        // The progress dialog is dismissed by the first emission of relatedAgrupations, whatever
        // its status.
        progressDialog = UtilsFunction.showProgressDialog(this, getString(R.string.get_groups_wallet))

        modelView.relatedAgrupations.observe(this, {
            progressDialog?.let { progress ->
                if (progress.isShowing) {
                    progress.dismiss()
                }
            }
            // A successful but empty or null result only dismisses the dialog, so the reload and
            // transfer buttons stay disabled.
            if ((it?.status == Resource.Status.SUCCESS) && !it.data.isNullOrEmpty()) {
                // The retained list is refilled, since a recreated screen receives the groups again.
                modelView.agrupationBalanceList.clear()
                modelView.agrupationBalanceList.addAll(it.data)
                adapterSpinner?.notifyDataSetChanged()
                findViewById<Button>(R.id.buttonReload).isEnabled = true
                findViewById<Button>(R.id.buttonTransfer).isEnabled = true
            } else if (it?.status == Resource.Status.ERROR) {
                // The alert's callback calls iniSpinnerBalance again, which shows a new progress
                // dialog and observes relatedAgrupations once more.
                showDialogAlert(this, getString(R.string.message_todriver_title), it.error?.message
                ?: "Error", false) { iniSpinnerBalance() }
            }
        })

        // The adapter reads modelView.agrupationBalanceList, the same list the observer refills,
        // so notifyDataSetChanged is enough to update the spinner.
        adapterSpinner = AgrupationSpinnerAdapter(applicationContext, R.layout.item_agrupation_balance, modelView.agrupationBalanceList)
        findViewById<Spinner>(R.id.spinnerBalance).adapter = adapterSpinner
        findViewById<Spinner>(R.id.spinnerBalance).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each selection stores the chosen group in the view model and turns the movement
                // spinner on. That spinner is turned off only by the movement observer. A group
                // without a currency shows empty text.
                modelView.selectedAgrupation = adapterSpinner?.getItem(position)
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true

                findViewById<TextView>(R.id.textCurrency).text = adapterSpinner?.getItem(position)?.currency ?: ""

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                //nothing
            }
        }
    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbarWallet)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        findViewById<Toolbar>(R.id.toolbarWallet).setTitle(R.string.title_activity_wallet)

        // Only the piggy bank item acts, and only in promo mode, where it returns to the
        // movements. Returning false leaves the click unconsumed.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_piggy_bank && promoCheck) {
                showPromo(false)
            }
            false
        }
    }

    /**
     * The up arrow is routed through onBackPressed, so in promo mode it leaves promos instead of
     * closing the screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * In promo mode back first returns to the movement mode. Only a second press, or a press in
     * movement mode, closes the activity.
     */
    override fun onBackPressed() {
        if (promoCheck) {
            showPromo(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        modelView.getBalance()
        // Each balance update only redraws the spinner adapter, which shows the group balances.
        modelView.balanceUpdate.observe(this, balanceObserver)
        // Promos are reloaded from offset 0 on every resume, so the list is rebuilt after
        // returning from MenuPromoActivity or PromoActivity.
        getPromos()
    }
}
