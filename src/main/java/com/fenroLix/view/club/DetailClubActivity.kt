/*
 * Shows the detail screen of a club promotion and lets the user call, share, map, report it or
 * pick it as a ride destination. Values from the launching intent are drawn at once, and the rest
 * comes from the LiveData that ClubModelView.getDetailPromo returns. setData stores phone, share
 * URL, coordinates and the full location in fields that the click handlers read, so those buttons
 * do nothing useful until a successful response arrives. The opening-hours block switches between
 * a one-day folded row and a seven-day list, tracked by desgloseHorario, and rebuilds its rows on
 * each switch.
 */
package com.fenroLix.view.club

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.promo.FrontBanner
import com.fenroLix.datamodel.promo.OpeningHours
import com.fenroLix.datamodel.promo.OpeningHoursDetail
import com.fenroLix.datamodel.promo.ResponseDetailPromo
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction.Companion.callNumber
import com.fenroLix.utils.UtilsFunction.Companion.checkCurrentTime
import com.fenroLix.utils.UtilsFunction.Companion.expandedAnimationViewHeight
import com.fenroLix.utils.UtilsFunction.Companion.formatDate
import com.fenroLix.utils.UtilsFunction.Companion.getCurrentDayOfWeekString
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.openLocationExternal
import com.fenroLix.utils.UtilsFunction.Companion.reduceAnimationViewHeight
import com.fenroLix.utils.UtilsFunction.Companion.setImageUrl
import com.fenroLix.utils.UtilsFunction.Companion.shareIntent
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.UtilsFunction.Companion.showDialogAlert
import com.fenroLix.view.adapter.ImagePromoAdapter
import com.fenroLix.view.report.ReportActivity
import com.fenroLix.view.wallet.WalletActivity
import com.fenroLix.view.wallet.WalletPlusActivity

import java.text.DateFormat
import java.util.Calendar

class DetailClubActivity : AppCompatActivity() {

    private lateinit var modelView: ClubModelView
    /**
     * Discount from the intent extra, shown as a percentage label; stays 0 when the extra is
     * absent.
     */
    private var percent: Int = 0
    private lateinit var adapterImagesPromo: ImagePromoAdapter
    /**
     * Backing list shared with adapterImagesPromo; setData appends to it in place and then
     * notifies the adapter.
     */
    private var arrayImagesPromo = arrayListOf<FrontBanner>()
    private var name: String = ""
    /**
     * Starts as the intent value and is replaced by address plus zone in setData; applyForService
     * sends whichever value is current.
     */
    private var location: String = ""
    private var url: String = ""
    /**
     * True while the seven-day list is shown, false while only today's row is shown.
     */
    private var desgloseHorario = false
    /**
     * An empty string means "not available": the phone, share and location handlers check for it
     * before acting.
     */
    private var phone = ""
    private var shareUrl = ""
    private var latitude = ""
    private var longitude = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_club)
        modelView = ViewModelProvider(this)[ClubModelView::class.java]
        // Each missing extra falls back to an empty string, or to 0 for the discount.
        modelView.idPromo = intent.extras?.getString("id_promo") ?: ""
        name = intent.extras?.getString("name_promo") ?: ""
        location = intent.extras?.getString("location_promo") ?: ""
        url = intent.extras?.getString("url_promo") ?: ""
        percent = intent.extras?.getInt("discount_promo") ?: 0
        initToolbar()
        init()
        // The observer registered in init only receives values once the activity is started, so
        // the adapter built here exists before setData first uses it.
        initializeRecycler()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val itemPiggy = menu.findItem(R.id.action_piggy_bank)
        // findItem returns null when the menu has no such item, so the icon call gets a null
        // drawable in that case.
        ColorUtil.setColorMenuItem(itemPiggy?.icon, this)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.club)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // Returns false for every item, so the click is reported as not consumed even after the
        // wallet opens.
        toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_piggy_bank -> openBalance()
            }
            false
        }
    }

    private fun openBalance() {
        // Only a non-null client whose plusClub is exactly true opens WalletPlusActivity; a null
        // client or a plusClub of false or null opens WalletActivity.
        if (FenrolixApplication.client!= null && (FenrolixApplication.client?.plusClub == true)) {
            val intent = Intent(this, WalletPlusActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, WalletActivity::class.java)
            startActivity(intent)
        }
    }

    private fun init() {
        findViewById<ImageView>(R.id.image_promo_detail).setImageUrl(url)
        findViewById<TextView>(R.id.title_promo_detail).text = name
        // Shows the number with a percent sign, e.g. 15 becomes "15%".
        findViewById<TextView>(R.id.text_percent_promo_detail).text = "$percent%"
        findViewById<RelativeLayout>(R.id.btn_phone_promo_detail).setOnClickListener {
            // phone stays empty until setData runs or when the response has no phone, and then a
            // toast appears instead of a call.
            if (phone != "")
                callNumber(this, phone) else
                longToast(R.string.phone_not_found)
        }

        findViewById<RelativeLayout>(R.id.btn_share_club_detail).setOnClickListener {
            openShare()
        }

        findViewById<RelativeLayout>(R.id.btn_location_promo_detail).setOnClickListener {
            openLocation()
        }

        findViewById<RelativeLayout>(R.id.click_ride_me_detail).setOnClickListener {
            applyForService()
        }

        findViewById<LinearLayout>(R.id.buttonReport).setOnClickListener {
            openReport()
        }

        //DATA
        modelView.getDetailPromo().observe(this){ result ->
            if(result.status == Resource.Status.SUCCESS && result.data != null){
                findViewById<LinearLayout>(R.id.linear_data).show()
                findViewById<ProgressBar>(R.id.progress_promo).hide()
                findViewById<TextView>(R.id.text_failed_data).hide()
                setData(result.data)
            }
            else{
                findViewById<LinearLayout>(R.id.linear_data).hide()
                findViewById<ProgressBar>(R.id.progress_promo).hide()
                findViewById<TextView>(R.id.text_failed_data).show()
                findViewById<TextView>(R.id.text_failed_data).text = result.error?.message
            }
        }
    }

    private fun openShare() {
        // Does nothing while shareUrl is empty; otherwise the message is the body string, a space
        // and the URL.
        if (shareUrl != ""){
            val subject = getString(R.string.share_promo_subject)
            val message = getString(R.string.share_promo_body) + " " + shareUrl
            shareIntent(this,subject,message)
        }
    }

    private fun openLocation() {
        // Both coordinates must be non-empty, so the map opens only after setData has stored them.
        if (latitude != "" && longitude != "")
            openLocationExternal(this,latitude,longitude)
    }


    private fun applyForService() {
        // The block passed here returns a destination-mode SearchAddressModel to the calling
        // activity under "SEARCHMODEL_EXTRA" with RESULT_OK and closes this screen.
        showDialogAlert(this, getString(R.string.title_location_promo),getString(R.string.message_location_promo),true) {
            val intent = Intent()
            val searchModel = SearchAddressModel()
            searchModel.modeSelection = ConfigAddressSelectionView.SELECIONMODE_DESTINATION
            searchModel.addresDestination = Address(formatted_address = location, lat = latitude, lng = longitude)
            intent.putExtra("SEARCHMODEL_EXTRA",searchModel)
            setResult(RESULT_OK,intent)
            finish()
        }
    }

    private fun openReport() {
        val intent = Intent(this, ReportActivity::class.java)
        // ReportActivity receives the promo id together with the fixed type "promo_report".
        intent.putExtra("id",modelView.idPromo)
        intent.putExtra("type","promo_report")
        startActivity(intent)
    }

    private fun setData(data: ResponseDetailPromo) {
        findViewById<TextView>(R.id.discount_promo_detail).text = data.description
        findViewById<TextView>(R.id.info_promo_detail).text = data.storeDescription
        // Joins address and zone with a space; e.g. address "Main 1" and zone "Centro" give "Main
        // 1 Centro", and a null zone leaves a trailing space.
        location = "${data.address} ${data.zone?:""}"
        if (data.zone != null)
            findViewById<TextView>(R.id.location_promo_detail).text = data.zone
        else
            findViewById<TextView>(R.id.location_promo_detail).hide()
        // The end date is formatted in DateFormat.LONG style; a null endsAt is passed to
        // formatDate as an empty string.
        findViewById<TextView>(R.id.terms_promo_detail).text = "${getString(R.string.text_finalize_promo)} ${formatDate(data.endsAt ?: "", DateFormat.LONG)}"
        phone = data.phone?:""
        shareUrl = data.shareUrl?:""
        latitude = data.latitude?:""
        longitude = data.longitude?:""
        //Image
        val image = data.front_banner?.original ?: data.front_banner?.medium?:""
        findViewById<ImageView>(R.id.image_promo_detail).setImageUrl(image)
        //Horarios
        setHorarios(data.openingHours)
        //Extra images
        if (data.banners.isNotEmpty()) {
            //Main image
            data.front_banner?.let { frontBanner -> frontBanner.medium?.let { arrayImagesPromo.add(frontBanner) } }
            //All images
            data.banners.forEach { arrayImagesPromo.add(it) }
            // Items are added to the shared list in place, so the adapter has to be told to redraw
            // all rows.
            adapterImagesPromo.notifyDataSetChanged()

        }
    }

    private fun initializeRecycler() {
        // Tapping a thumbnail swaps the main image, preferring the original size over the medium
        // one.
        adapterImagesPromo = ImagePromoAdapter(arrayImagesPromo) { image, _ ->
            findViewById<ImageView>(R.id.image_promo_detail).setImageUrl(image.original ?: image.medium ?: "")
        }
        findViewById<RecyclerView>(R.id.list_images_club_detail).apply {
            // Thumbnails scroll horizontally in normal order.
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = adapterImagesPromo
            recycledViewPool.clear()
        }
    }

    private fun setHorarios(days: OpeningHours) {
        // Always starts folded with the down arrow; each tap on the header then flips
        // desgloseHorario and rebuilds the matching view.
        setCurrentHorario(days)
        findViewById<ImageView>(R.id.image_arrow_horario).setImageResource(R.drawable.ic_keyboard_arrow_down_24)
        findViewById<LinearLayout>(R.id.btn_open_horario_detail).setOnClickListener {
            if (!desgloseHorario) {
                desgloseHorario = true
                setUnfoldedHorarios(days)
                findViewById<ImageView>(R.id.image_arrow_horario).setImageResource(R.drawable.ic_keyboard_arrow_up_24)
            } else {
                desgloseHorario = false
                setCurrentHorario(days)
                findViewById<ImageView>(R.id.image_arrow_horario).setImageResource(R.drawable.ic_keyboard_arrow_down_24)
            }
        }
    }

    private fun setUnfoldedHorarios(days: OpeningHours) {
        // Clears the container first so repeated toggles do not stack rows.
        findViewById<LinearLayout>(R.id.linear_horario_detail).removeAllViews()
        val list = arrayListOf<OpeningHoursDetail>()
        // Rows are added Monday first through Sunday, and the index i later picks the day label in
        // getDayOfWeekString.
        list.add(days.monday)
        list.add(days.tuesday)
        list.add(days.wednesday)
        list.add(days.thursday)
        list.add(days.friday)
        list.add(days.saturday)
        list.add(days.sunday)

        for (i in list.indices) {
            val infoDay: OpeningHoursDetail = list[i]
            val viewUnfoldedHorario = LayoutInflater.from(this).inflate(R.layout.item_unfolded_horario_club, null, false)
            // Any non-null closed value shows the closed layout, whatever its content.
            if (infoDay.closed != null) {
                viewUnfoldedHorario.findViewById<LinearLayout>(R.id.view_closed_horario).show()
                viewUnfoldedHorario.findViewById<LinearLayout>(R.id.view_open_horario).hide()
            } else {
                viewUnfoldedHorario.findViewById<LinearLayout>(R.id.view_closed_horario).hide()
                viewUnfoldedHorario.findViewById<LinearLayout>(R.id.view_open_horario).show()
            }
            viewUnfoldedHorario.findViewById<TextView>(R.id.text_day_from).text = infoDay.from?:""
            viewUnfoldedHorario.findViewById<TextView>(R.id.text_day_to).text = infoDay.to?:""
            // Both the open and closed layouts get the day name, so whichever one is visible is
            // labelled.
            viewUnfoldedHorario.findViewById<TextView>(R.id.text_day_open).text = getDayOfWeekString(i)
            viewUnfoldedHorario.findViewById<TextView>(R.id.text_day_closed).text = getDayOfWeekString(i)

            findViewById<LinearLayout>(R.id.linear_horario_detail).addView(viewUnfoldedHorario)
        }

        // The expand animation is started only after all seven rows are in the container.
        findViewById<LinearLayout>(R.id.linear_horario_detail).expandedAnimationViewHeight(80)
    }

    private fun getDayOfWeekString(i: Int): String{
        // Calendar uses SUNDAY = 1 through SATURDAY = 7, so i + 2 maps index 0 to MONDAY and index
        // 5 to SATURDAY, while index 6 gives 8 and falls to the Sunday branch.
        return when ((i + 2)) {
            Calendar.MONDAY -> {
                getString(R.string.monday)
            }
            Calendar.TUESDAY -> {
                getString(R.string.tuesday)
            }
            Calendar.WEDNESDAY -> {
                getString(R.string.wednesday)
            }
            Calendar.THURSDAY -> {
                getString(R.string.thursday)
            }
            Calendar.FRIDAY -> {
                getString(R.string.friday)
            }
            Calendar.SATURDAY -> {
                getString(R.string.saturday)
            }
            else -> {
                getString(R.string.sunday)
            }
        }
    }

    private fun setCurrentHorario(days: OpeningHours) {
        // The folded row is inflated up front; the block passed to reduceAnimationViewHeight
        // replaces the container content with it.
        val viewFoldedHorario = LayoutInflater.from(this).inflate(R.layout.item_folded_horario_club, null, false)
        findViewById<LinearLayout>(R.id.linear_horario_detail).reduceAnimationViewHeight(80) {
            val info = getCurrentDayOfWeek(days)

            findViewById<LinearLayout>(R.id.linear_horario_detail).removeAllViews()
            // The label is today's name from getCurrentDayOfWeekString, matching the entry chosen
            // by getCurrentDayOfWeek.
            viewFoldedHorario.findViewById<TextView>(R.id.text_day_closed_folded).text = getCurrentDayOfWeekString(this)

            viewFoldedHorario.findViewById<TextView>(R.id.text_day_open_folded)
                .setTextColor(ContextCompat.getColor(this, R.color.rojo_fenrolix))

            viewFoldedHorario.findViewById<TextView>(R.id.text_day_from_folded).text = info.from?:""
            viewFoldedHorario.findViewById<TextView>(R.id.text_day_to_folded).text = info.to?:""

            // Shows "open" or "closed" from checkCurrentTime on today's hours, passing "00:00" for
            // a missing from or to time.
            viewFoldedHorario.findViewById<TextView>(R.id.text_day_open_folded).text = getString(
                if (checkCurrentTime(
                        info.from ?: "00:00",
                        info.to ?: "00:00"
                    )
                ) R.string.open
                else R.string.closed
            )

            // As in the seven-day list, a non-null closed value switches to the closed layout.
            if (info.closed != null) {
                viewFoldedHorario.findViewById<LinearLayout>(R.id.view_closed_horario_folded).show()
                viewFoldedHorario.findViewById<LinearLayout>(R.id.view_open_horario_folded).hide()
            } else {
                viewFoldedHorario.findViewById<LinearLayout>(R.id.view_closed_horario_folded).hide()
                viewFoldedHorario.findViewById<LinearLayout>(R.id.view_open_horario_folded).show()
            }

            findViewById<LinearLayout>(R.id.linear_horario_detail).addView(viewFoldedHorario)
        }
    }

    private fun getCurrentDayOfWeek(days: OpeningHours): OpeningHoursDetail {
        // Reads today's day from a Calendar in the default time zone; SUNDAY (1) is not listed and
        // falls to the else branch.
        return when (Calendar.getInstance()[Calendar.DAY_OF_WEEK]) {
            Calendar.MONDAY -> {
                days.monday
            }
            Calendar.TUESDAY -> {
                days.tuesday
            }
            Calendar.WEDNESDAY -> {
                days.wednesday
            }
            Calendar.THURSDAY -> {
                days.thursday
            }
            Calendar.FRIDAY -> {
                days.friday
            }
            Calendar.SATURDAY -> {
                days.saturday
            }
            else -> {
                days.sunday
            }
        }
    }
}
