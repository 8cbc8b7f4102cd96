/*
 * Shows a report screen where the user writes a comment of up to 255 characters, attaches photos
 * and then sends both as a multipart report. Photos come from the camera or the gallery after a
 * permission check and are saved through FileUtils under the `id` extra. Every change to the saved
 * photos goes back through validateItems, which reloads the files from disk and rebuilds the
 * thumbnail rows. Sending creates one ProgressRequestBody per file, and each one calls back into
 * onProgressUploadFile to update the progress dialog while the view model's LiveData delivers the
 * outcome. The `id`, `permalink` and `type` extras read in onCreate decide the subject line and
 * which id part, if any, is sent.
 */
package com.fenroLix.view.report

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.apijson.ProgressRequestBody
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.adapter.PictureSelectionAdapter
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_report.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Implementing UploadCallBacks lets this activity pass itself to each ProgressRequestBody in
 * sendReport, so upload progress arrives through onProgressUploadFile.
 */
class ReportActivity : AppCompatActivity(), ProgressRequestBody.UploadCallBacks {

    /**
     * verifyPermission runs its action only when all three of these are already granted.
     */
    private val STORAGE_PERMISION = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request codes sorted out in onActivityResult; INTENT_REPLACE marks a gallery pick that
     * overwrites an existing photo rather than adding a new file.
     */
    private val INTENT_CAMERA = 100
    private val INTENT_GALLERY = 101
    private val INTENT_REPLACE = 102
    private val INTENT_PERMISSION = 200
    private var dialog: MaterialDialog? = null
    /**
     * Camera output target, kept in a field because the camera returns no data and
     * onActivityResult needs this file to compress it.
     */
    private var photoFile: File? = null
    /**
     * Photos on disk for the current id, reloaded by validateItems and used both for the thumbnail
     * rows and for the upload parts.
     */
    var listFiles = emptyList<File>()
    /**
     * File to overwrite after a gallery pick in replace mode; set by openGallery and read in
     * onActivityResult.
     */
    private var oldPath: File? = null
    private var id: String? = null
    private var permalink: String? = null
    private var pDialog: MaterialDialog? = null
    /**
     * Only "service_report" and "promo_report" change the subject and add an id part; any other
     * value sends the default subject and no id.
     */
    private var type = ""
    private lateinit var modelView: ReportViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        id = intent.getStringExtra("id")
        permalink = intent.getStringExtra("permalink")
        type = intent.getStringExtra("type") ?: ""
        initializeModelView()
        initToolbar()
        // Loads any photos already stored on disk for this id, so they show before the user adds
        // new ones.
        validateItems()
        // All three of these taps add a new photo; only the per-row replace button in addFiles
        // uses replace mode.
        btnAddOtherImage.setOnClickListener {
            // If permissions are missing, only the request is made; the user has to tap again
            // after granting.
            verifyPermission { captureImage(false) }
        }
        btnAdd.setOnClickListener {
            verifyPermission { captureImage(false) }
        }
        imageItem.setOnClickListener {
            verifyPermission { captureImage(false) }
        }
        textWatcher()
    }

    private fun textWatcher() {
        // Sets the counter before any typing, e.g. "0/255" for an empty field.
        limitCommentReport.text = "${edtCommentReport.text.toString().length}/255"
        edtCommentReport.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Past 255 the counter turns red but the text is not cut, e.g. 256 characters shows
            // "256/255"; validateData is what stops sending.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 255){
                    limitCommentReport.setTextColor(Color.RED)
                }else{
                    limitCommentReport.setTextColor(Color.BLACK)
                }
                limitCommentReport.text = "${s.length}/255"
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun initializeModelView() {
        modelView =
            ViewModelProvider(this).get(ReportViewModel::class.java)
    }

    /**
     * replace and path are passed on to openCamera or openGallery, so the chosen picture
     * overwrites path instead of creating a new file.
     */
    fun captureImage(replace: Boolean, path: File? = null) {
        dialog = MaterialDialog.Builder(this)
            .title(getString(R.string.profile_select_picture_title))
            .adapter(
                PictureSelectionAdapter(
                    UtilsFunction.getPictureOptions(
                        this
                    )
                ) {

                    // The option is recognised by its icon resource; an option with any other icon
                    // only closes the dialog.
                    when (it!!.icon) {
                        R.drawable.ic_photo_camera_white_24dp -> openCamera(replace, path)
                        R.drawable.ic_photo_library_white_24dp -> openGallery(replace, path)
                    }
                    dialog?.dismiss()

                },
                null
            )
            .negativeText(getString(R.string.dialog_button_cancel))
            .onNegative { dialog, _ -> dialog?.dismiss() }
            .autoDismiss(true)
            .show()
    }

    private fun verifyPermission(success: () -> Unit) {
        if (PermissionUtil.hasPermissions(this, STORAGE_PERMISION)) {
            success.invoke()
        } else {
            ActivityCompat.requestPermissions(
                this,
                STORAGE_PERMISION,
                INTENT_PERMISSION
            )
        }
    }

    private fun openCamera(replace: Boolean, path: File?) {
        // Without an id FileUtils has nowhere to place the photo, so the tap does nothing.
        if (id != null) {
            // In replace mode the camera writes straight over the existing file; otherwise
            // FileUtils supplies a new file for this id.
            photoFile = if (replace && path != null) path else
                FileUtils.getFilePhoto(this, id!!)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // resolveActivity returns null when no app can handle the capture intent.
            if (intent.resolveActivity(this.packageManager) != null) {
                // The camera app gets a FileProvider content URI for photoFile instead of a raw
                // path and writes the image there.
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        this,
                        "com.fenrolix.customer.etaxicb",
                        photoFile!!
                    )
                )
                startActivityForResult(
                    intent,
                    INTENT_CAMERA
                )
            } else {
                longToast(R.string.failed_open_camera)
            }
        }
    }

    private fun openGallery(replace: Boolean, path: File?) {
        // The gallery returns a content URI rather than a file, so the file to overwrite is kept
        // in oldPath until the result arrives.
        if (replace) oldPath = path
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.profile_select_picture_title)
            ),
            if (replace) INTENT_REPLACE else INTENT_GALLERY
        )
    }

    /**
     * Called after every add, replace or delete, so the screen always matches what is on disk.
     */
    private fun validateItems() {
        if (id != null) {
            listFiles = FileUtils.getFilesPhoto(this, id!!)
        }
        // With 0 files the placeholder card is shown and the extra-add button hidden; with 1 or 2
        // the extra button replaces the card; with 3 or more the extra button is hidden.
        if (listFiles.isEmpty()) {
            btnAddOtherImage.visibility = View.GONE
            cardImage.visibility = View.VISIBLE
        }
        if (listFiles.size in 1..2) {
            btnAddOtherImage.visibility = View.VISIBLE
            cardImage.visibility = View.GONE
        } else {
            btnAddOtherImage.visibility = View.GONE
        }
        addFiles()
    }

    private fun initToolbar(){
        setSupportActionBar(toolBarHistory)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolBarHistory.setNavigationOnClickListener {
            finish()
        }
    }

    private fun addFiles() {
        // Clearing first keeps repeated calls from adding the same rows twice.
        linearItemsReport.removeAllViews()
        for (item in listFiles) {
            val view = LayoutInflater.from(this).inflate(
                R.layout.item_image_report,
                null,
                false
            )
            val btnReplace = view.findViewById<Button>(R.id.btnItemReplace)
            val btnDelete = view.findViewById<Button>(R.id.btnItemDelete)
            val imageItem = view.findViewById<ImageView>(com.fenrolix.customer.etaxicb.R.id.imageItem)
            Picasso.get().load(item).into(imageItem)
            imageItem.setOnClickListener {
                openImage(item)
            }
            btnReplace.setOnClickListener {
                // Replace passes this row's file, so whichever source the user picks overwrites it
                // in place.
                verifyPermission { captureImage(true, item) }
            }
            btnDelete.setOnClickListener {
                // Deleting and then reloading from disk keeps listFiles and the rows in step.
                FileUtils.deleteFile(this, item)
                validateItems()
            }
            linearItemsReport.addView(view)
        }
    }

    private fun openImage(path: File) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // The data set here replaces the URI given to the constructor, and the read flag lets the
        // outside viewer open the FileProvider URI.
        intent.setDataAndType(
            FileProvider.getUriForFile(
                this,
                "com.fenrolix.customer.etaxicb",
                path
            ), "image/*"
        )
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera returns no data, so the saved photoFile is compressed in place, and the
        // reload runs in the callback after compression.
        if (requestCode == INTENT_CAMERA && resultCode == Activity.RESULT_OK && photoFile != null) {
            FileUtils.compressImage(photoFile!!) {
                validateItems()
            }
        }
        // id is required because the picked image is copied into a new file named for that id.
        if (requestCode == INTENT_GALLERY && resultCode == Activity.RESULT_OK
            && data != null && data.data != null && id != null
        ) {
            FileUtils.copyFilePhoto(this, data.data!!, id!!) {
                validateItems()
            }
        }
        if (requestCode == INTENT_REPLACE && resultCode == Activity.RESULT_OK
            && data != null && data.data != null && id != null && oldPath != null
        ) {
            // Overwrites oldPath with the picked image, then reloads the rows.
            FileUtils.copyAndReplacePhoto(this, data.data!!, oldPath!!) {
                validateItems()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only a denial is reported; granting does not resume the tapped action.
        if (requestCode == INTENT_PERMISSION && !PermissionUtil.verifyPermissions(grantResults)) {
            longToast(R.string.error_no_permision_granted)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_report, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The menu item is consumed even when validation fails and nothing is sent.
            R.id.nav_send -> {
                validateData()
                return true
            }
            else -> false
        }
    }

    /**
     * An empty comment or one over 255 characters puts an error on the field and stops sending;
     * otherwise sendReport runs.
     */
    private fun validateData() {
        if (edtCommentReport.text.toString() == "") {
            edtCommentReport.error = getString(R.string.no_empty)
            edtCommentReport.requestFocus()
        } else{
            if (edtCommentReport.text.toString().length > 255){
                edtCommentReport.error = getString(R.string.limit_character)
                edtCommentReport.requestFocus()
            }else{
                sendReport()
            }
        }
    }

    private fun sendReport(){
        showProgress()
        // Default subject; a service report uses the permalink and a promo report uses the id.
        var subject = "Nueva incidencia"
        if (type == "service_report") subject = "Incidencia servicio $permalink"
        if (type == "promo_report") subject = "Incidencia promo $id"
        val sub = RequestBody.create(
            MediaType.parse("text/plain"),
            subject
        )
        val body = RequestBody.create(
            MediaType.parse("text/plain"),
            edtCommentReport.text.toString()
        )
        // Parts for the type that doesn't apply stay null and are passed to the view model as
        // null.
        var promoId: RequestBody? = null
        var serviceId: RequestBody? = null
        if (id != null) {
            if (type == "service_report") serviceId = RequestBody.create(
                MediaType.parse("text/plain"),
                id!!
            )
            if (type == "promo_report") promoId = RequestBody.create(
                MediaType.parse("text/plain"),
                id!!
            )
        }
        // One part per file, all under "attachments[]"; index + 1 makes progress count from 1, so
        // the second of three files shows "2/3".
        val files = arrayOfNulls<MultipartBody.Part>(listFiles.size)
        for ((index, item) in listFiles.withIndex()) {
            val requestFile = ProgressRequestBody(
                index + 1,
                MediaType.parse("image/*"),
                item,
                this
            )
            // The file's full path is sent as the part's filename.
            files[index] = MultipartBody.Part.createFormData("attachments[]", item.path, requestFile)
        }
        modelView.sendReport(
            sub,
            body,
            serviceId,
            promoId,
            files
        ).observe(
            this,
            Observer {
                // Any result other than SUCCESS with data closes the progress dialog and shows the
                // failure toast.
                if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                    dismissProgress()
                    UtilsFunction.showDialogAlert(this, getString(R.string.report_sent), getString(R.string.message_report_sent), false) {
                        // Local photos are deleted only after the user confirms the success
                        // dialog, and the screen then closes.
                        FileUtils.deleteAllFiles(this, listFiles)
                        finish()
                    }
                } else {
                    dismissProgress()
                    longToast(R.string.failed_sent_report)
                }
            }
        )
    }

    /**
     * Updates only while the activity isn't finishing and the dialog is showing; any error is
     * logged and not rethrown.
     */
    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {
        try {
            if (!this.isFinishing) {
                if (pDialog != null) {
                    if (pDialog!!.isShowing) {
                        // E.g. fileIndex 2 of 3 files at 40 percent appends " 2/3 40%".
                        pDialog!!.setContent(getString(R.string.sent_files) + " $fileIndex/${listFiles.size} $percentage%")
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("ReportActivity", e.message.toString())
        }
    }

    private fun showProgress() {
        // Keeping the dialog in a field lets onProgressUploadFile and dismissProgress reach it
        // later.
        pDialog = UtilsFunction.showProgressDialog(this, getString(R.string.sent_report))
    }

    /**
     * Same guards as onProgressUploadFile, so a dialog that is finishing or already closed is left
     * alone.
     */
    private fun dismissProgress() {
        try {
            if (!this.isFinishing) {
                if (pDialog != null) {
                    if (pDialog!!.isShowing) {
                        pDialog!!.dismiss()
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("ReportActivity", e.message.toString())
        }
    }
}
