/*
 * Loads the merchant's club profile into a form and saves it back through ClubModelView. The form
 * holds name, description, address, tag checkboxes and seven rows of opening hours. Tags and
 * address are kept in fields rather than read from views, because the address comes back from the
 * address search and the tag boxes are rebuilt. A progress dialog covers both the initial load and
 * the save. A failed load shows an alert that closes the screen, while a failed save keeps the
 * form for another try.
 */
package com.fenroLix.view.club

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.promo.OpeningHoursDetail
import com.fenroLix.datamodel.promo.ResponseProfilePlus
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.UtilsFunction.Companion.showTimePicker
import com.fenroLix.view.searchAddress.SelectionAddressActivity

/**
 * The merchant's club profile (MenuPromoActivity "profile"): visible name, description, address,
 * tags and opening hours per weekday, read with GET and saved with PUT customer/plus_club.
 */
class ProfilePlusActivity : AppCompatActivity() {

    private lateinit var modelView: ClubModelView
    private var pDialog: MaterialDialog? = null
    /**
     * These are the ids of the checked tags. They are filled by setData, edited by the checkboxes
     * in setTags, and sent unchanged by save.
     */
    private val tags = ArrayList<String>()
    /**
     * The address and its coordinates stay as strings from the profile or the search until save
     * sends them.
     */
    private var address = ""
    private var latitude = ""
    private var longitude = ""

    // Monday to Sunday, the order of ClubModelView.updateProfilePlus.
    private val fromIds = intArrayOf(R.id.edt_from_monday, R.id.edt_from_tuesday, R.id.edt_from_wednesday,
        R.id.edt_from_thursday, R.id.edt_from_friday, R.id.edt_from_saturday, R.id.edt_from_sunday)
    /**
     * Index i in fromIds, toIds and closedIds is the same weekday. setData and save both rely on
     * this.
     */
    private val toIds = intArrayOf(R.id.edt_to_monday, R.id.edt_to_tuesday, R.id.edt_to_wednesday,
        R.id.edt_to_thursday, R.id.edt_to_friday, R.id.edt_to_saturday, R.id.edt_to_sunday)
    private val closedIds = intArrayOf(R.id.chk_closed_monday, R.id.chk_closed_tuesday, R.id.chk_closed_wednesday,
        R.id.chk_closed_thursday, R.id.chk_closed_friday, R.id.chk_closed_saturday, R.id.chk_closed_sunday)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_plus)
        modelView = ViewModelProvider(this)[ClubModelView::class.java]

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        (fromIds + toIds).forEach { id ->
            findViewById<EditText>(id).setOnClickListener { view -> showTimePicker { (view as EditText).setText(it) } }
        }
        findViewById<TextView>(R.id.text_address_plus).setOnClickListener { openAddressSearch() }
        findViewById<Button>(R.id.btn_save_plus).setOnClickListener { save() }
        // The boxes are drawn empty here, before the profile arrives, and redrawn with its tags in
        // setData.
        setTags()

        pDialog = UtilsFunction.showProgressDialog(this, getString(R.string.loading))
        modelView.getProfilePlus()?.observe(this) { resource ->
            dismissProgress()
            if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                setData(resource.data)
            } else {
                // A profile that cannot be loaded closes the screen once the alert is confirmed.
                UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), resource.error?.message ?: "Error", false) { finish() }
            }
        }
    }

    private fun setData(profile: ResponseProfilePlus) {
        findViewById<EditText>(R.id.edt_name_plus).setText(profile.plusClubVisibleName ?: "")
        findViewById<EditText>(R.id.edt_description_plus).setText(profile.plusClubDescription ?: "")
        setAddress(profile.plusClubAddress ?: "", profile.plusClubLatitude ?: "", profile.plusClubLongitude ?: "")
        tags.clear()
        profile.tags.forEach { tags.add(it.id ?: "") }
        setTags()

        val hours = profile.plusClubOpeningHours
        val days = listOf(hours.monday, hours.tuesday, hours.wednesday, hours.thursday, hours.friday, hours.saturday, hours.sunday)
        days.forEachIndexed { i, day: OpeningHoursDetail ->
            findViewById<EditText>(fromIds[i]).setText(day.from ?: "")
            findViewById<EditText>(toIds[i]).setText(day.to ?: "")
            // The closed box is checked whenever the server sent any non-null closed value for
            // that day.
            findViewById<CheckBox>(closedIds[i]).isChecked = day.closed != null
        }

        // What the server still misses before promos can be created.
        val completion = findViewById<TextView>(R.id.text_completion_plus)
        if (profile.plusClubProfileCompletionInfo.isEmpty()) completion.hide()
        else {
            // The missing items are joined after the label. For example, the list ["address",
            // "hours"] gives the label followed by "address, hours".
            completion.text = "${getString(R.string.completion_plus)} ${profile.plusClubProfileCompletionInfo.joinToString(", ")}"
            completion.show()
        }
    }

    private fun setTags() {
        val grid = findViewById<LinearLayout>(R.id.grid_tags_plus)
        // Old boxes are removed first, so the second call from setData does not duplicate the
        // grid.
        grid.removeAllViews()
        for (tag in modelView.tags) {
            val chk = CheckBox(this)
            chk.text = tag.name ?: ""
            chk.isChecked = tags.contains(tag.id)
            chk.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) { if (!tags.contains(tag.id)) tags.add(tag.id ?: "") } else tags.remove(tag.id)
            }
            grid.addView(chk)
        }
    }

    private fun setAddress(text: String, lat: String, lng: String) {
        address = text
        latitude = lat
        longitude = lng
        findViewById<TextView>(R.id.text_address_plus).text = text
    }

    private fun openAddressSearch() {
        // The app's address search; it answers with result code 85 and the picked origin.
        val intent = Intent(this, SelectionAddressActivity::class.java)
        intent.putExtra("SEARCHMODEL_EXTRA", SearchAddressModel(modeSelection = ConfigAddressSelectionView.SELECIONMODE_ORIGIN, position = null))
        startActivityForResult(intent, INTENTREQUEST.SEARCH_ADDRESSREQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked address is read before the codes are checked. It is used only when both codes
        // match the search request and an origin came back.
        val picked = data?.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")?.addressOrigin
        if (requestCode == INTENTREQUEST.SEARCH_ADDRESSREQUEST && resultCode == INTENTREQUEST.SEARCH_ADDRESSREQUEST && picked != null) {
            setAddress(picked.name ?: "", picked.latitude ?: "", picked.longitude ?: "")
        }
    }

    private fun save() {
        fun from(i: Int) = findViewById<EditText>(fromIds[i]).text.toString()
        fun to(i: Int) = findViewById<EditText>(toIds[i]).text.toString()
        // These helpers read the row of weekday i, from 0 for Monday to 6 for Sunday.
        fun closed(i: Int) = findViewById<CheckBox>(closedIds[i]).isChecked

        pDialog = UtilsFunction.showProgressDialog(this, getString(R.string.loading))
        modelView.updateProfilePlus(
            findViewById<EditText>(R.id.edt_name_plus).text.toString(),
            findViewById<EditText>(R.id.edt_description_plus).text.toString(),
            from(0), to(0), closed(0), from(1), to(1), closed(1), from(2), to(2), closed(2),
            from(3), to(3), closed(3), from(4), to(4), closed(4), from(5), to(5), closed(5),
            from(6), to(6), closed(6),
            tags, address, latitude, longitude
        ).observe(this) { resource ->
            dismissProgress()
            if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                longToast(R.string.saved_plus)
                // A successful save closes the screen. On error the form stays filled, so it can
                // be saved again.
                finish()
            } else {
                longToast(resource.error?.message ?: "Error")
            }
        }
    }

    private fun dismissProgress() {
        // pDialog holds whichever progress dialog was opened last. It is dismissed only while it
        // is showing and the activity is not finishing.
        if (!isFinishing && pDialog?.isShowing == true) pDialog?.dismiss()
    }
}
