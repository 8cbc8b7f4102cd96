/*
 * Lets a user create, edit or delete a promotion made of a description, a discount percentage,
 * start and end dates, a set of tags, one main banner and six extra picture slots. When an
 * id_promo extra is present, the promotion's detail is loaded through ClubModelView and its server
 * banners are shown by URL with their ids kept. Pictures taken or picked are stored as local files
 * in folders named from "promo", an optional "main" marker and the promo id, and validateItems
 * re-reads those folders after each camera, gallery or delete action to sync the slot views. A
 * local picture replaces a slot's server banner and queues that banner's id in deleteBanners.
 * Submitting validates the form, then posts a new promo or sends an update with the deletion list,
 * with upload progress shown in a dialog.
 */
package com.fenroLix.view.club

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.apijson.ProgressRequestBody
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SelectImageItem
import com.fenroLix.datamodel.TagsPromo
import com.fenroLix.datamodel.promo.FrontBanner
import com.fenroLix.datamodel.promo.ResponseDetailPromo
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.setImageUrl
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.adapter.PictureSelectionAdapter
import kotlinx.android.synthetic.main.activity_promo.*
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat

class PromoActivity : AppCompatActivity(), ProgressRequestBody.UploadCallBacks {

    /**
     * Camera and storage permissions that verifyPermission must find granted before any picture
     * slot opens its menu.
     */
    private val STORAGE_PERMISION = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Request codes that tell camera, gallery and permission results apart in onActivityResult and
     * onRequestPermissionsResult.
     */
    private val INTENT_CAMERA = 100
    private val INTENT_GALLERY = 101
    private val INTENT_PERMISSION = 200

    /**
     * The picture-choice menu; it is held here so the adapter's item callback can dismiss it once
     * an option runs.
     */
    private var dialog: MaterialDialog? = null
    /**
     * The progress dialog shared by the send, update and delete requests and updated by
     * onProgressUploadFile.
     */
    private var pDialog: MaterialDialog? = null
    /**
     * Target file for the camera, kept so onActivityResult can refresh the gallery for it after
     * the capture returns.
     */
    private var photoFile: File? = null
    private lateinit var modelView: ClubModelView

    /**
     * Server ids of banners to remove, filled when a slot's server banner is deleted or replaced
     * by a local picture; only updatePromo sends it.
     */
    private val deleteBanners = ArrayList<String>()
    /**
     * Ids of the selected tags; the checkbox listeners in setTags keep it in sync, and
     * validateData requires at least one.
     */
    private val tags = ArrayList<String>()
    /**
     * Local picture files for slots 1 to 6, re-read from the "promo" + id folder by validateItems
     * and sent with both post and update.
     */
    var listBannersFiles = emptyList<File>()
    /**
     * Server banners in slot order: index 0 backs banner1 and imageItem1, up to index 5 for
     * banner6.
     */
    private var listBanners = ArrayList<FrontBanner>()
    private var frontBanner: FrontBanner? = null
    /**
     * Local main picture, or null when none exists; validateData accepts a null here only if
     * bannerMain still holds a server URL.
     */
    var frontFile: File? = null
    /**
     * Name of the slot the gallery was opened for, remembered because the picked image arrives
     * later in onActivityResult.
     */
    private var imageGallery = ""
    /**
     * Set by captureImage to "main" for the main slot and "" for the rest, and read by later
     * delete, camera and gallery steps to pick the folder.
     */
    private var isMain = ""
    
    /**
     * Server URL currently shown in each slot; an empty string means the slot shows no server
     * image, either because none was given or because it was deleted or replaced.
     */
    var bannerMain = ""
    var banner1 = ""
    var banner2 = ""
    var banner3 = ""
    var banner4 = ""
    var banner5 = ""
    var banner6 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo)
        modelView = ViewModelProvider(this).get(ClubModelView::class.java)
        // An empty id means a new promo; a non-empty one switches the title, the button text, the
        // delete button and the detail load to edit mode.
        modelView.idPromo = intent.getStringExtra("id_promo") ?: ""

        initToolbar()
        init()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Same idPromo test as in init: edit title when an id was passed, otherwise the new-promo
        // title.
        supportActionBar?.setTitle(if(modelView.idPromo != "") R.string.edit_promo else R.string.new_promo)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun init() {
        // Default discount for a new promo; setData overwrites it when a loaded promo has its own
        // value.
        percentPromo.setPercent(5)
        // Builds the tag checkboxes before any detail is loaded, so with no selected ids nothing
        // starts checked; setData rebuilds them later.
        setTags(modelView.tags)

        // Both click and focus listeners open the picker: the first tap on an unfocused field
        // gives it focus, and later taps come in as clicks.
        edt_start_promo.setOnClickListener {
            UtilsFunction.showDatePicker(this, false) { year, month, day ->
                validateDate(year, month, day, edt_start_promo)
            }
        }
        edt_start_promo.setOnFocusChangeListener { _, focus ->
            if(focus) {
                UtilsFunction.showDatePicker(this, false) { year, month, day ->
                    validateDate(year, month, day, edt_start_promo)
                }
            }
        }
        edt_end_promo.setOnClickListener {
            UtilsFunction.showDatePicker(this, false) { year, month, day ->
                validateDate(year, month, day, edt_end_promo)
            }
        }
        edt_end_promo.setOnFocusChangeListener { _, focus ->
            if(focus) {
                UtilsFunction.showDatePicker(this, false) { year, month, day ->
                    validateDate(year, month, day, edt_end_promo)
                }
            }
        }

        btn_send_promo.setText(if(modelView.idPromo != "") R.string.actualizar_promo else R.string.enviar_promo)
        // All form checks and the choice between create and update happen in validateData.
        btn_send_promo.setOnClickListener {
            validateData()
        }

        if(modelView.idPromo != "") btn_delete_promo.show()
        btn_delete_promo.setOnClickListener {
            validateDeletePromo()
        }

        // Only edit mode loads the detail; any result that is not a success with data shows an
        // alert whose button closes the screen.
        if(modelView.idPromo != "") {
            modelView.getDetailPromo().observe(this, Observer { resource ->
                if (resource.status === Resource.Status.SUCCESS && resource.data != null) {
                    setData(resource.data)
                } else {
                    UtilsFunction.showDialogAlert(
                        this,
                        getString(R.string.taxicoming_message),
                        resource.error?.message ?: "Error",
                        false
                    ) { finish() }
                }
            })
        }

        // Only the main slot passes "main", so its file lives in a separate folder and deleteImage
        // or validateItems treat it as the front banner.
        cardImageMain.setOnClickListener { verifyPermission { captureImage("imageItemMain", bannerMain, "main") } }
        cardImage1.setOnClickListener { verifyPermission { captureImage("imageItem1", banner1) } }
        cardImage2.setOnClickListener { verifyPermission { captureImage("imageItem2", banner2) } }
        cardImage3.setOnClickListener { verifyPermission { captureImage("imageItem3", banner3) } }
        cardImage4.setOnClickListener { verifyPermission { captureImage("imageItem4", banner4) } }
        cardImage5.setOnClickListener { verifyPermission { captureImage("imageItem5", banner5) } }
        cardImage6.setOnClickListener { verifyPermission { captureImage("imageItem6", banner6) } }
    }

    /** Image **/

    fun captureImage(image: String, banner: String, main: String = "") {
        isMain = main

        // A slot counts as filled when it shows a server URL, even with no local file, and this
        // flag goes to getPictureOptions, which builds the menu's choices.
        val pictureOptions = UtilsFunction.getPictureOptions(this, isExists(image, main, banner))
        dialog = MaterialDialog.Builder(this)
            .title(getString(R.string.profile_select_picture_title))
            .adapter(PictureSelectionAdapter(pictureOptions) { item: SelectImageItem ->
                when (item.icon) {
                    R.drawable.ic_delete_white_24dp -> deleteImage(image)
                    R.drawable.ic_photo_camera_white_24dp -> openCamera(image)
                    R.drawable.ic_photo_library_white_24dp -> openGallery(image)
                }
                dialog?.dismiss()
            }, null)
            .negativeText(getString(R.string.dialog_button_cancel))
            .onNegative { materialDialog, _ -> materialDialog.dismiss() }
            .autoDismiss(true)
            .show()
    }

    /**
     * Always removes the slot's local file first; a server banner in that slot is then cleared and
     * its id queued for deletion on update.
     */
    private fun deleteImage(image: String) {
        FileUtils.deleteFile(this, getFile(image, isMain))

        // The main slot toggles no views here: validateItems below finds no file and an empty
        // bannerMain, so it shows the hint for it.
        if(image == "imageItemMain" && bannerMain != "") {
            bannerMain = ""
            deleteBanners.add(frontBanner?.id!!)
        }
        if(image == "imageItem1" && banner1 != "") {
            banner1 = ""
            // Slot n maps to listBanners[n-1], so a non-empty banner1 to banner6 assumes
            // setBanners filled it from an entry at that index.
            deleteBanners.add(listBanners[0].id!!)
            imageItem1Hint.show()
            imageItem1.hide()
        }
        if(image == "imageItem2" && banner2 != "") {
            banner2 = ""
            deleteBanners.add(listBanners[1].id!!)
            imageItem2Hint.show()
            imageItem2.hide()
        }
        if(image == "imageItem3" && banner3 != "") {
            banner3 = ""
            deleteBanners.add(listBanners[2].id!!)
            imageItem3Hint.show()
            imageItem3.hide()
        }
        if(image == "imageItem4" && banner4 != "") {
            banner4 = ""
            deleteBanners.add(listBanners[3].id!!)
            imageItem4Hint.show()
            imageItem4.hide()
        }
        if(image == "imageItem5" && banner5 != "") {
            banner5 = ""
            deleteBanners.add(listBanners[4].id!!)
            imageItem5Hint.show()
            imageItem5.hide()
        }
        if(image == "imageItem6" && banner6 != "") {
            banner6 = ""
            deleteBanners.add(listBanners[5].id!!)
            imageItem6Hint.show()
            imageItem6.hide()
        }

        validateItems()
    }

    private fun openCamera(image: String) {
        // The camera writes straight into the slot's own file, resolved with the folder chosen by
        // isMain at the time captureImage ran.
        photoFile = getFile(image, isMain)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            // The file is shared with the camera app as a content URI through FileProvider using
            // this authority, which must match the provider declared for the app.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.fenrolix.customer.etaxicb", photoFile!!))
            startActivityForResult(intent, INTENT_CAMERA)
        }
        else {
            longToast(R.string.failed_open_camera)
        }
    }

    private fun openGallery(image: String) {
        imageGallery = image

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture_title)), INTENT_GALLERY)
    }

    /** Files **/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A capture leaves the picture in photoFile, so this only refreshes the gallery and
        // re-syncs the slots.
        if (requestCode == INTENT_CAMERA && resultCode == Activity.RESULT_OK && photoFile != null) {
            FileUtils.refreshGallery(applicationContext, photoFile!!)
            validateItems()
        }
        if (requestCode == INTENT_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            // The picked image is copied into the same folder and file name the camera would use,
            // and validateItems runs once the copy is done.
            FileUtils.copyFilePhoto(this, data.data!!, "promo${isMain}${modelView.idPromo}", imageGallery) { validateItems() }
        }
    }

    /**
     * Returns true at once when a server URL is given; otherwise checks disk. Example: with
     * idPromo "7", main "main" and image "imageItemMain", it looks in folder "promomain7".
     */
    private fun isExists(image: String, main: String = "", banner: String = ""): Boolean {
        return if(banner != "") true else FileUtils.isFileExists(this, "promo${main}${modelView.idPromo}", image)
    }

    /**
     * Folder is "promo" + main + idPromo, so with no id the main picture is under "promomain" and
     * the other slots under "promo".
     */
    private fun getFile(image: String, main: String = ""): File {
        return FileUtils.getFilePhoto(this,"promo${main}${modelView.idPromo}", image)
    }

    /**
     * Looks the slot name up in the cached listBannersFiles, so it only sees files present when
     * validateItems last re-read the folder.
     */
    private fun getFileBanner(image: String): File? {
        return FileUtils.isFileExistsInList(listBannersFiles, image)
    }

    /**
     * Syncs every slot with its files: a local file is shown and replaces the server banner, while
     * with neither a file nor a URL the hint is shown; a slot with a URL and no file is left
     * untouched.
     */
    private fun validateItems() {
        // The main picture is looked up on disk directly and cached in frontFile, which
        // validateData and the send calls read.
        val itemMain = if (isExists("imageItemMain", "main")) getFile("imageItemMain", "main") else null
        frontFile = itemMain

        // A local picture replaces the server banner, so the old banner is marked for deletion
        if(itemMain != null) {
            if(bannerMain != "") {
                bannerMain = ""
                deleteBanners.add(frontBanner?.id!!)
            }
            imageItemMainHint.hide()
            imageItemMain.show()
            UtilsFunction.setImageFile(imageItemMain, itemMain)
        }
        else {
            if(bannerMain == "") {
                imageItemMainHint.show()
                imageItemMain.hide()
            }
        }

        // Must run before the getFileBanner lookups below, which search this list rather than the
        // disk.
        listBannersFiles = FileUtils.getFilesPhoto(this, "promo${modelView.idPromo}")

        val item1 = getFileBanner("imageItem1")
        if(item1 != null) {
            // The server id is queued only on the first pass that finds the file, since banner1 is
            // emptied here and later passes skip this branch.
            if(banner1 != "") {
                banner1 = ""
                deleteBanners.add(listBanners[0].id!!)
            }
            imageItem1Hint.hide()
            imageItem1.show()
            UtilsFunction.setImageFile(imageItem1, item1)
        }
        else {
            if(banner1 == "") {
                imageItem1Hint.show()
                imageItem1.hide()
            }
        }

        val item2 = getFileBanner("imageItem2")
        if(item2 != null) {
            if(banner2 != "") {
                banner2 = ""
                deleteBanners.add(listBanners[1].id!!)
            }
            imageItem2Hint.hide()
            imageItem2.show()
            UtilsFunction.setImageFile(imageItem2, item2)
        }
        else {
            if(banner2 == "") {
                imageItem2Hint.show()
                imageItem2.hide()
            }
        }


        val item3 = getFileBanner("imageItem3")
        if(item3 != null) {
            if(banner3 != "") {
                banner3 = ""
                deleteBanners.add(listBanners[2].id!!)
            }
            imageItem3Hint.hide()
            imageItem3.show()
            UtilsFunction.setImageFile(imageItem3, item3)
        }
        else {
            if(banner3 == "") {
                imageItem3Hint.show()
                imageItem3.hide()
            }
        }

        val item4 = getFileBanner("imageItem4")
        if(item4 != null) {
            if(banner4 != "") {
                banner4 = ""
                deleteBanners.add(listBanners[3].id!!)
            }
            imageItem4Hint.hide()
            imageItem4.show()
            UtilsFunction.setImageFile(imageItem4, item4)
        }
        else {
            if(banner4 == "") {
                imageItem4Hint.show()
                imageItem4.hide()
            }
        }

        val item5 = getFileBanner("imageItem5")
        if(item5 != null) {
            if(banner5 != "") {
                banner5 = ""
                deleteBanners.add(listBanners[4].id!!)
            }
            imageItem5Hint.hide()
            imageItem5.show()
            UtilsFunction.setImageFile(imageItem5, item5)
        }
        else {
            if(banner5 == "") {
                imageItem5Hint.show()
                imageItem5.hide()
            }
        }

        val item6 = getFileBanner("imageItem6")
        if(item6 != null) {
            if(banner6 != "") {
                banner6 = ""
                deleteBanners.add(listBanners[5].id!!)
            }
            imageItem6Hint.hide()
            imageItem6.show()
            UtilsFunction.setImageFile(imageItem6, item6)
        }
        else {
            if(banner6 == "") {
                imageItem6Hint.show()
                imageItem6.hide()
            }
        }
    }

    /** Data **/

    private fun validateDeletePromo() {
        // The delete request is sent only if the user confirms the alert.
        UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), getString(R.string.message_delete_promo), true) {
            deletePromo()
        }
    }

    private fun setData(data: ResponseDetailPromo) {
        edt_detail_discount.setText(data.description ?: "")
        edt_start_promo.setText(formDate(data.beginsAt))
        edt_end_promo.setText(formDate(data.endsAt))

        // A loaded promo with no discount falls back to the same default of 5 used by init.
        percentPromo.setPercent(data.discount ?: 5)

        // Selected ids are replaced with the promo's tags before the checkboxes are rebuilt, so
        // those tags come up checked; a missing id is stored as "".
        tags.clear()
        for(tag in data.tags) {
            tags.add(tag.id ?: "")
        }
        setTags(data.getAssignableTags())

        frontBanner = data.front_banner
        // Prefers the original image URL, then the medium one; with neither the slot keeps its
        // hint.
        bannerMain = frontBanner?.original ?: frontBanner?.medium ?: ""
        if (bannerMain != "") {
            imageItemMainHint.hide()
            imageItemMain.show()
            imageItemMain.setImageUrl(bannerMain)
        } else {
            imageItemMainHint.show()
            imageItemMain.hide()
        }

        // The server list is kept so later deletes and replacements can read the banner id at each
        // index.
        listBanners = data.banners
        setBanners()
    }

    private fun setBanners() {
        // Only indices 0 to 5 fill slots; further banners are not shown, and slots past the list's
        // end keep their current state.
        for ((index, banner) in listBanners.withIndex()) {
            if(index == 0) {
                banner1 = banner.original ?: banner.medium ?: ""
                if (banner1 != "") {
                    imageItem1Hint.hide()
                    imageItem1.show()
                    imageItem1.setImageUrl(banner1)
                } else {
                    imageItem1Hint.show()
                    imageItem1.hide()
                }
            }
            if(index == 1) {
                banner2 = banner.original ?: banner.medium ?: ""
                if (banner2 != "") {
                    imageItem2Hint.hide()
                    imageItem2.show()
                    imageItem2.setImageUrl(banner2)
                } else {
                    imageItem2Hint.show()
                    imageItem2.hide()
                }
            }
            if(index == 2) {
                banner3 = banner.original ?: banner.medium ?: ""
                if (banner3 != "") {
                    imageItem3Hint.hide()
                    imageItem3.show()
                    imageItem3.setImageUrl(banner3)
                } else {
                    imageItem3Hint.show()
                    imageItem3.hide()
                }
            }
            if(index == 3) {
                banner4 = banner.original ?: banner.medium ?: ""
                if (banner4 != "") {
                    imageItem4Hint.hide()
                    imageItem4.show()
                    imageItem4.setImageUrl(banner4)
                } else {
                    imageItem4Hint.show()
                    imageItem4.hide()
                }
            }
            if(index == 4) {
                banner5 = banner.original ?: banner.medium ?: ""
                if (banner5 != "") {
                    imageItem5Hint.hide()
                    imageItem5.show()
                    imageItem5.setImageUrl(banner5)
                } else {
                    imageItem5Hint.show()
                    imageItem5.hide()
                }
            }
            if(index == 5) {
                banner6 = banner.original ?: banner.medium ?: ""
                if (banner6 != "") {
                    imageItem6Hint.hide()
                    imageItem6.show()
                    imageItem6.setImageUrl(banner6)
                } else {
                    imageItem6Hint.show()
                    imageItem6.hide()
                }
            }
        }
    }

    private fun setTags(availableTags: ArrayList<TagsPromo>) {
        // Clears the grid first, so calling this again rebuilds the checkboxes rather than adding
        // more.
        grid_tags.removeAllViews()
        for(tag in availableTags) {
            val chk = CheckBox(this)
            chk.text = tag.name ?: ""
            chk.setPadding(5, 5, 5, 5)
            // A box starts checked when its tag id is already among the selected ids.
            for(i in tags) {
                if (i == tag.id) {
                    chk.isChecked = true
                }
            }
            chk.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    // The contains checks keep each id in the list at most once, whatever order
                    // check events arrive in.
                    if(!tags.contains(tag.id)) {
                        tags.add(tag.id!!)
                    }
                } else {
                    if(tags.contains(tag.id)) {
                        tags.remove(tag.id)
                    }
                }
            }
            grid_tags.addView(chk)
        }
    }

    /** The server's ISO date as the form's dd/MM/yyyy text, which validateDate writes and convertDateTime reads back. */
    private fun formDate(date: String?): String = try {
        // Parses yyyy-MM-dd'T'HH:mm:ss with an ISO zone suffix and formats only the day, month and
        // year in the device's default zone.
        SimpleDateFormat("dd/MM/yyyy").format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(date ?: "")!!)
    } catch (e: ParseException) {
        // Text that does not match, or a null date parsed as "", gives back the input unchanged,
        // or "" when it was null.
        date ?: ""
    }

    /** Requests **/

    fun validateDate(year: Int, month: Int, day: Int, view: EditText) {
        // Starts from UtilsFunction.calendar() and overwrites the month, day and year with the
        // picked values before formatting.
        val dia = UtilsFunction.calendar()
        dia.set(java.util.Calendar.MONTH, month)
        dia.set(java.util.Calendar.DAY_OF_MONTH, day)
        dia.set(java.util.Calendar.YEAR, year)

        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val date = sdf.format(dia.time)
        view.setText(date)
    }

    private fun validateData() {
        // Checks run in form order and stop at the first failure, so only one toast appears per
        // tap.
        if(edt_detail_discount.text.toString().length == 0) {
            longToast(R.string.detail_discount_empty)
            return
        }
        if(edt_start_promo.text.toString().length == 0) {
            longToast(R.string.start_date_empty)
            return
        }
        if(edt_end_promo.text.toString().length == 0) {
            longToast(R.string.end_date_empty)
            return
        }
        if(tags.isEmpty()) {
            longToast(R.string.clasifica_tu_negocio)
            return
        }
        // The main picture is required: either a server banner still in place or a local front
        // file.
        if(bannerMain == "") {
            if(frontFile == null) {
                longToast(R.string.front_file_empty)
                return
            }
        }

        // A non-empty idPromo sends an update with the deletion list; otherwise a new promo is
        // posted.
        if(modelView.idPromo != "") updatePromo()
        else sendPromo()
    }

    private fun sendPromo() {
        showProgress(R.string.send_promo)
        val description = edt_detail_discount.text.toString()
        val percent = percentPromo.getPercent().toString()
        val startDate = UtilsFunction.convertDateTime(edt_start_promo.text.toString())
        val emdDate = UtilsFunction.convertDateTime(edt_end_promo.text.toString())

        // frontFile is non-null here: in create mode no detail is loaded, bannerMain stays "", and
        // validateData has already required the local front file.
        modelView.postPromo(description, percent, startDate, emdDate, tags, frontFile!!, listBannersFiles, this).observe(this, { resource ->
            if (resource?.status === Resource.Status.SUCCESS && resource.data != null) {
                dismissProgress()
                // Success closes through onBackPressed, which also deletes the local picture files
                // once they have been sent.
                UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), getString(R.string.message_send_promo_success), false) { onBackPressed() }
            } else {
                dismissProgress()
                longToast(resource.error?.message!!)
            }
        })
    }

    private fun updatePromo() {
        showProgress(R.string.update_promo)
        val description = edt_detail_discount.text.toString()
        val percent = percentPromo.getPercent().toString()
        val startDate = UtilsFunction.convertDateTime(edt_start_promo.text.toString())
        val endDate = UtilsFunction.convertDateTime(edt_end_promo.text.toString())

        // frontFile may be null here, when the main slot still shows its server banner.
        modelView.updatePromo(description, percent, startDate, endDate, tags, frontFile, listBannersFiles, deleteBanners, this,).observe(this, { resource ->
            if (resource?.status === Resource.Status.SUCCESS && resource.data != null) {
                dismissProgress()
                UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), getString(R.string.message_update_promo_success), false) { onBackPressed() }
            } else {
                dismissProgress()
                longToast(resource.error?.message!!)
            }
        })
    }

    private fun deletePromo() {
        showProgress(R.string.delete_promo)
        // Uses the id already held by the view model; success closes the screen through
        // onBackPressed.
        modelView.deletePromo().observe(this, { resource ->
            if (resource?.status === Resource.Status.SUCCESS && resource.data != null) {
                dismissProgress()
                UtilsFunction.showDialogAlert(this, getString(R.string.taxicoming_message), getString(R.string.message_delete_promo_success), false) { onBackPressed() }
            } else {
                dismissProgress()
                longToast(resource.error?.message!!)
            }
        })
    }

    /** Utils **/

    private fun showProgress(message: Int) {
        pDialog = UtilsFunction.showProgressDialog(this, getString(message))
    }

    private fun dismissProgress() {
        try {
            // Dismisses only while the activity is not finishing and the dialog is showing; any
            // exception is logged instead of thrown.
            if(!isFinishing) if(pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
        } catch (e: Throwable) {
            Log.e("PromoActivity", e.message.toString())
        }
    }

    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {
        try {
            if(!isFinishing) {
                if (pDialog != null && pDialog!!.isShowing) {
                    // Shows the file number against the banner count, e.g. fileIndex 2 with four
                    // banner files at 50 percent gives "2/4 50%" after the sent-files text.
                    pDialog!!.setContent(getString(R.string.sent_files) + " $fileIndex/${listBannersFiles.size} $percentage%")
                }
            }
        } catch (e: Throwable) { Log.e("PromoActivity", e.message.toString()) }
    }

    private fun verifyPermission(success: () -> Unit) {
        // With every permission granted the slot action runs at once; otherwise a request is made
        // and the action does not run, so the user must tap the slot again.
        if(PermissionUtil.hasPermissions(this, STORAGE_PERMISION)) {
            success()
        }
        else {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISION, INTENT_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == INTENT_PERMISSION) {
            // A denial only shows a toast; a grant triggers no action by itself.
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                longToast(R.string.error_no_permision_granted)
            }
        }
    }

    /** Others **/

    override fun onBackPressed() {
        // Removes the local banner and main picture copies on every exit, whether from the back
        // key, the toolbar arrow or a success dialog.
        FileUtils.deleteAllFiles(this, listBannersFiles)
        if(frontFile != null) FileUtils.deleteFile(this, frontFile!!)
        finish()
    }
}
