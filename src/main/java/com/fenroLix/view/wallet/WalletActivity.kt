/*
 * Shows the wallet screen: a spinner of agrupations with their balances and a scrolling, paged
 * list of movements, all held in WalletViewModel. onCreate requires location permission, then
 * builds the toolbar, spinner and list, and shows a refreshing indicator with the action buttons
 * disabled. Those buttons are enabled only once a non-empty agrupation list arrives. Picking an
 * agrupation stores it in the view model, and the list's observer clears the loading flags when
 * movements arrive. Scrolling near the end asks for older movements, pulling down asks for newer
 * ones, and each resume asks for the balance again.
 */
package com.fenroLix.view.wallet

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.AgrupationSpinnerAdapter
import com.fenroLix.view.adapter.MovementAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton

class WalletActivity : AppCompatActivity() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var progressDialog: MaterialDialog? = null
    /**
     * Passed together to PermissionUtil.hasPermissions in onCreate; without them the screen shows
     * a toast and finishes.
     */
    private val LOCATION_PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    private var adapterSpinner: AgrupationSpinnerAdapter? = null
    /**
     * Keeps page requests from overlapping: the scroll listener and refreshTable set it, and only
     * the movement observer clears it.
     */
    private var isLoading = false
    private var lastItemVisible = 0

    private lateinit var modelView : WalletViewModel

    // Added again on every resume: LiveData keeps one registration of the same observer.
    private val balanceObserver = Observer<Agrupation> { adapterSpinner?.notifyDataSetChanged() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        modelView = ViewModelProvider(this).get(WalletViewModel::class.java)


        if (PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            initLocationClient()
        } else {
            Toast.makeText(
                baseContext,
                baseContext.getString(R.string.permissions_location_not_granted),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }

        initToolbar()
        iniSpinnerBalance()
        initMovementList()

        modelView.getHelp()


        // Starting state until data arrives: the movement observer stops the spinner, and a
        // successful, non-empty agrupation result enables both buttons.
        findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
        findViewById<Button>(R.id.buttonReload).isEnabled = false
        findViewById<Button>(R.id.buttonTransfer).isEnabled = false
    }

    private fun initLocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The last known location is typed nullable and is passed to the view model unchanged,
        // null included.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            modelView.initLocation(location)
        }
    }

    private fun initMovementList() {

        // The adapter gets the view model's movementArray once and is afterwards only told to
        // redraw, never handed a new list.
        val adapter = MovementAdapter(modelView.movementArray)


        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val viewManager = LinearLayoutManager(baseContext)
        viewManager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = viewManager


        // Runs on every emission, so a page of older movements and a refresh both end here. The
        // loading flag and indicator are reset even when the value is null, and the empty-state
        // group follows the adapter's item count.
        modelView.liveDatamovementArray.observe(this) { liveData ->
            if (liveData != null) adapter.notifyDataSetChanged()
            isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = false
            if (adapter.itemCount <= 0) {
                findViewById<Group>(R.id.emptyMovementGroup).visibility = View.VISIBLE
            } else {
                findViewById<Group>(R.id.emptyMovementGroup).visibility = View.GONE
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh works only while item 0 is fully visible; when no item is fully
                // visible the position is -1, which also disables it.
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isEnabled =
                    viewManager.findFirstCompletelyVisibleItemPosition() == 0
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val itemCount = recyclerView.adapter?.itemCount ?: 0

                // Load older movements when nearing the end of the list
                if (isLoading.not()) {
                    // With 20 items the threshold is 17, so a last fully visible position of 17 or
                    // more triggers a load. The first-position check keeps a list that fits on
                    // screen, where item 0 is visible, from paging.
                    if (viewManager.findLastCompletelyVisibleItemPosition() >=
                        itemCount - 3 &&
                        viewManager.findFirstCompletelyVisibleItemPosition() != 0
                    ) {
                        isLoading = true
                        modelView.getOlderMovement()
                        lastItemVisible = viewManager.findLastVisibleItemPosition()
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.refreshView).setOnRefreshListener {
            refreshTable()
        }

        findViewById<FloatingActionButton>(R.id.buttonHelp).setOnClickListener {
            val ft = supportFragmentManager.beginTransaction()
            val newFragment = HelpMovementFragment()
            newFragment.show(ft, "dialog")
        }

        findViewById<Button>(R.id.buttonReload).setOnClickListener {
            val intent = Intent(this, ReloadActivity::class.java)

            // The id is null while no agrupation has been selected.
            intent.putExtra(
                "ID_AGRUPACION",
                modelView.selectedAgrupation?.id
            )

            startActivity(intent)
        }

        findViewById<Button>(R.id.buttonTransfer).setOnClickListener {
            val intent = Intent(this, TransferActivity::class.java)
            // The cast selects the Parcelable overload of putExtra; a null selection is passed as
            // null.
            intent.putExtra("AGRUPATION", modelView.selectedAgrupation as Parcelable?)
            startActivity(intent)
        }
    }

    private fun refreshTable() {
        isLoading = true
        modelView.getNewerMovement()
    }

    private fun iniSpinnerBalance() {

        // Shown before observing; the observer dismisses it on the first emission, whatever its
        // status.
        progressDialog = UtilsFunction.showProgressDialog(this, getString(R.string.get_groups_wallet))

        modelView.relatedAgrupations.observe(this) { result ->

            progressDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }

            // A success with empty data leaves the spinner empty and both buttons disabled; any
            // other status only dismisses the dialog.
            if (result?.status == Resource.Status.SUCCESS && result.data.isNullOrEmpty().not()) {
                // The spinner adapter wraps this same list instance, so refilling it here followed by
                // notifyDataSetChanged is what makes the items appear. The retained list is emptied
                // first, since a recreated screen receives the agrupations again.
                modelView.agrupationBalanceList.clear()
                modelView.agrupationBalanceList.addAll(result.data as Collection<Agrupation>)
                adapterSpinner?.notifyDataSetChanged()

                findViewById<Button>(R.id.buttonReload).isEnabled = true
                findViewById<Button>(R.id.buttonTransfer).isEnabled = true
            } else if (result?.status == Resource.Status.ERROR) {
                UtilsFunction.showDialogAlert(
                    this,
                    getString(R.string.message_todriver_title),
                    result.error?.message ?: "Error",
                    false
                ) {
                    // The alert's closing action ends the screen, so an error loading agrupations
                    // leaves the wallet.
                    finish()
                }
            }
        }

        // LiveData delivers only once the activity is started, so this adapter already exists when
        // the observer above first runs.
        adapterSpinner = AgrupationSpinnerAdapter(applicationContext,
            R.layout.item_agrupation_balance,
            modelView.agrupationBalanceList)

        // Aplicar el adaptador al spinner
        findViewById<Spinner>(R.id.spinnerBalance).adapter = adapterSpinner

        findViewById<Spinner>(R.id.spinnerBalance).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Setting the selection turns the refreshing indicator on; the next movement
                // emission turns it off again.
                modelView.selectedAgrupation = adapterSpinner?.getItem(position)
                findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = true
                findViewById<TextView>(R.id.textCurrency).text = adapterSpinner?.getItem(position)?.currency ?: ""
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }


    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarWallet))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Requests the balance on every resume, so returning from the reload or transfer screens
        // refreshes it.
        modelView.getBalance()

        modelView.balanceUpdate.observe(this, balanceObserver)
    }
}
