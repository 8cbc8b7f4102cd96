/*
 * Shows a paged list of promos near the user and lets them reorder and filter it. The screen
 * closes at once unless location permission is already granted. Otherwise the toolbar, order
 * spinner, tag strip and promo list are built first, because getPromos writes into adapterPromo.
 * Every change of order or tag clears the list and asks ClubModelView for offset "0". Scrolling to
 * the last row asks for the next offset. page and isLoadingPromo ensure only one request is in
 * flight and only the newest one is observed.
 */
package com.fenroLix.view.club

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.promo.Promo
import com.fenroLix.datamodel.promo.ResponsePromo
import com.fenroLix.prefs
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.adapter.PromoListAdapter
import com.fenroLix.view.adapter.PromoTagsAdapter
import com.google.android.gms.location.LocationServices

/**
 * The club's promo list (menu "club" and "access_plus"): the presentation image first, then the
 * promos near the user, ordered by the order spinner and filtered by the selected tags. A promo
 * opens DetailClubActivity; its "take me there" result (RESULT_OK + "SEARCHMODEL_EXTRA") is
 * handed on to this screen's caller.
 */
class ClubActivity : AppCompatActivity(), ViewAdsClubFragment.OnFinishAds {

    private lateinit var modelView: ClubModelView
    /**
     * Both location permissions are checked in onCreate before any location call, which is why
     * initLocation can suppress the missing-permission lint.
     */
    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * This is the list handed to adapterPromo. getPromos clears it, and each answered page is
     * appended to it before notifyDataSetChanged.
     */
    private val arrayPromos = ArrayList<Promo>()
    private lateinit var adapterPromo: PromoListAdapter
    private lateinit var adapterTags: PromoTagsAdapter
    /**
     * This holds the LiveData of the latest request, so getListPromo can detach its observers
     * before starting another one.
     */
    private var page: LiveData<Resource<ResponsePromo>>? = null
    /**
     * This is true from the moment a page is requested until its answer arrives. It keeps the
     * scroll listener from asking for the same offset twice.
     */
    private var isLoadingPromo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_club)
        modelView = ViewModelProvider(this)[ClubModelView::class.java]

        if (!PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            Toast.makeText(this, getString(R.string.permissions_location_not_granted), Toast.LENGTH_SHORT).show()
            // The return stops onCreate here. Without it, the lists, location and requests would
            // still be set up on an activity that is already finishing.
            finish()
            return
        }
        initToolbar()
        initSpinnerOrder()
        initTags()
        initPromos()
        initLocation()
        getPromos()

        // After a recreation the fragment manager restores the ads fragment by itself, so it is
        // added only on a first start. It is added only when the configuration has a presentation
        // image.
        if (savedInstanceState == null && !FenrolixApplication.configurationApp?.plusClub?.presentationImage.isNullOrEmpty()) {
            supportFragmentManager.beginTransaction().replace(R.id.container_ads_club, ViewAdsClubFragment()).commit()
        }
    }

    override fun onFinishAds() {
        supportFragmentManager.findFragmentById(R.id.container_ads_club)?.let {
            // The finish callback can come after the state was saved. commitAllowingStateLoss lets
            // the removal go through instead of throwing in that case.
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.club)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    @SuppressLint("MissingPermission")
    private fun initLocation() {
        LocationServices.getFusedLocationProviderClient(this).lastLocation
            .addOnSuccessListener { location -> modelView.initLocation(location) }
    }

    private fun initSpinnerOrder() {
        // This marks the entry of the current order as selected, so the spinner opens on it.
        modelView.setDataSpinnerPromo(modelView.idOrderPromo)
        val spinner = findViewById<Spinner>(R.id.spinner_order_promo)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            modelView.listSpinnerPromo.map { getString(it.name) })
        spinner.setSelection(modelView.listSpinnerPromo.indexOfFirst { it.selected })
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val order = modelView.listSpinnerPromo[position].id
                // The first callback after layout reports the preselected entry. It equals
                // idOrderPromo, so it does not trigger a second load on top of the one in
                // onCreate.
                if (order != modelView.idOrderPromo) {
                    modelView.idOrderPromo = order
                    getPromos()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun initTags() {
        // The selected tags are kept in prefs, so the filter stays from one visit to the next.
        modelView.idTags.clear()
        // The filter is rebuilt from prefs, keeping only the tags whose stored flag is true.
        modelView.idTags.addAll(modelView.tags.filter { prefs.getSelectedTag(it.id) })
        adapterTags = PromoTagsAdapter(modelView.tags) { tag, position ->
            val selected = !prefs.getSelectedTag(tag.id)
            prefs.setSelectedTag(tag.id, selected)
            // The pref and idTags are flipped together, so the stored state and the request filter
            // stay in step. The list is then reloaded from offset "0".
            if (selected) modelView.idTags.add(tag) else modelView.idTags.remove(tag)
            adapterTags.notifyItemChanged(position)
            getPromos()
        }
        findViewById<RecyclerView>(R.id.list_tags_club).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = adapterTags
        }
    }

    private fun initPromos() {
        adapterPromo = PromoListAdapter(arrayPromos, false) { promo, _, _, _, _ ->
            val intent = Intent(this, DetailClubActivity::class.java)
            intent.putExtra("id_promo", promo.id)
            intent.putExtra("name_promo", promo.name)
            // A promo with an empty or null zone shows its address in the detail instead.
            intent.putExtra("location_promo", if (promo.zone.isNullOrEmpty()) promo.address else promo.zone)
            intent.putExtra("url_promo", promo.front_banner?.original ?: promo.front_banner?.medium ?: "")
            intent.putExtra("discount_promo", promo.discount ?: 0)
            startActivityForResult(intent, INTENTREQUEST.PROMO_ACTIVITY_REQUEST)
        }
        val manager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.list_promos_club).apply {
            layoutManager = manager
            adapter = adapterPromo
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // The next page is asked for when the footer row comes into view.
                    if (!isLoadingPromo && adapterPromo.itemCount == manager.findLastVisibleItemPosition() + 1) {
                        getListPromo(arrayPromos.size.toString())
                    }
                }
            })
        }
    }

    /** Reloads the list from the start, e.g. after the order or a tag changed. */
    private fun getPromos() {
        // Without clearing, the first page of the new order or filter would be appended after the
        // old rows.
        arrayPromos.clear()
        getListPromo("0")
    }

    private fun getListPromo(offset: String) {
        isLoadingPromo = true
        // The adapter is told a request is pending and redrawn, so its rows reflect the loading
        // state before the answer arrives.
        adapterPromo.isLoading = true
        adapterPromo.notifyDataSetChanged()
        // Only the newest request is observed, so an older page never lands in a reloaded list.
        page?.removeObservers(this)
        page = modelView.getPromo(offset).also { data ->
            data.observe(this) {
                isLoadingPromo = false
                adapterPromo.isLoading = false
                if (it.status == Resource.Status.SUCCESS && it.data != null) {
                    arrayPromos.addAll(it.data.promos)
                } else {
                    longToast(it.error?.message ?: "Error")
                }
                adapterPromo.notifyDataSetChanged()
                // The empty notice is decided after every answer, success or not. So a failed
                // first page also shows it.
                if (arrayPromos.isEmpty()) findViewById<TextView>(R.id.empty_list_club).show()
                else findViewById<TextView>(R.id.empty_list_club).hide()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // "Take me there" in the detail: the destination goes back to the screen that opened the club.
        if (requestCode == INTENTREQUEST.PROMO_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            // The detail's intent is passed on unchanged. MainActivity reads its SEARCHMODEL_EXTRA
            // for this request code with RESULT_OK.
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
