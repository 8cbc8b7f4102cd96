/*
 * Shows the signed-in user's profile from an activity-scoped view model and lets the user edit the
 * name, replace the picture from the camera or gallery, and delete the account. The edit menu item
 * switches the screen into edit mode; saving sends the name through the view model and leaves edit
 * mode on success. Picture changes go through a permission check, then an external activity, and
 * come back through onActivityResult, with the chosen file path kept in the view model's
 * absolutePathCamera between the launch and the result. Request codes tie each step together: 200
 * is used for storage permission and the gallery, 201 for camera permission, and 300 for the
 * camera capture.
 */
package com.fenroLix.view.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.KeyListener
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.adapter.PictureSelectionAdapter
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_profile.*

import java.io.IOException
import kotlin.math.min

class ProfileFragment : Fragment() {

    /**
     * Both storage permissions are requested together under code 200 before the gallery opens.
     */
    private val STORAGE_PERMISION: Array<String> = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * The camera permission is requested under code 201 before the camera opens.
     */
    private val CAMERA : Array<String> = arrayOf(Manifest.permission.CAMERA)

    /**
     * Kept in a field so the adapter's row callback, which runs after the dialog is shown, can
     * dismiss it.
     */
    var dialog: MaterialDialog? = null

    /**
     * Set to true only from the edit menu item and back to false after a successful save; while it
     * is false, tapping the picture does nothing.
     */
    private var editionMode = false

    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onViewCreated reads it.
     * Because it is scoped to the activity, the instance is shared with anything else in that
     * activity that uses ProfileModelView.
     */
    private lateinit var modelView: ProfileModelView

    /**
     * Assigned in onCreateOptionsMenu; the save success handler touches it, so that must have run
     * first.
     */
    private lateinit var iconEdition : MenuItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initDataView()
    }

    private fun initDataView() {

        // If this is null, the fields stay empty and the referral group ends up hidden.
        val user = modelView.user

        // The key listener is parked in the tag so the name stays read-only until edit mode
        userNameEditText.tag = userNameEditText.keyListener
        userNameEditText.keyListener = null
        userNameEditText.clearFocus()

        if (user != null) {
            userNameEditText.setText(user.name)
            userMailEditText.setText(user.email)
            userPhoneEdiiText.setText(user.phone)

            // A company's logo takes priority over the avatar; if neither is set, the image keeps
            // its layout default, and a failed load falls back to the launcher icon.
            when {
                user.isCompany && !TextUtils.isEmpty(user.logo) ->
                    Picasso.get().load( user.logo).error(R.mipmap.ic_launcher_round).into(userImagen)
                !TextUtils.isEmpty(user.avatar) ->
                    Picasso.get().load(user.avatar).error(R.mipmap.ic_launcher_round).into(userImagen)
            }
        }

        buttonSaveProfile.setOnClickListener {

            // A blank name is not sent; the field shows a required-field error instead.
            if (!TextUtils.isEmpty(userNameEditText.text.toString())) {

                lyProgress.visibility = View.VISIBLE
                // Only the name is sent, with the other two arguments empty. The observer is bound
                // to the view lifecycle, and any status other than SUCCESS or ERROR leaves the
                // progress overlay visible.
                modelView.updateProfile(userNameEditText.text.toString(),"", "").observe(viewLifecycleOwner,{ resource ->
                    when(resource?.status) {
                        Resource.Status.SUCCESS -> {
                            buttonSaveProfile.visibility = View.GONE
                            iconEdition.isVisible = true
                            editionMode = false
                            lyProgress.visibility = View.GONE
                        }
                        Resource.Status.ERROR -> {
                            lyProgress.visibility = View.GONE
                            context?.let {
                                it.longToast((resource.error?.message)?:"Error")
                            }
                        }
                        else -> {}
                    }
                })
            } else {
                userNameEditText.error = getString(R.string.login_error_field_required)
            }
        }

        userImagen.setOnClickListener {
            if (editionMode) {
                // The option list comes from UtilsFunction; each row's icon decides which source
                // is opened.
                val option = UtilsFunction.getPictureOptions(context!!)
                dialog = MaterialDialog.Builder(context!!)
                    .title(getString(R.string.profile_select_picture_title))
                    .adapter(PictureSelectionAdapter(option) { item ->
                        dialog?.dismiss()
                        // The camera row launches the camera; every other row opens the gallery.
                        if (item.icon == R.drawable.ic_photo_camera_white_24dp) takePicture() else selectImageFromGallery()
                    }, null)
                    .negativeText(getString(R.string.dialog_button_cancel))
                    .onNegative { dialog, _ ->
                        dialog.dismiss()
                    }
                    .autoDismiss(true)
                    .show()
            }
        }

        // The referral block appears only when the related type is exactly "taxi" and the related
        // id is non-empty; a null user or relation hides it.
        val type = user?.related?.type
        if (type == "taxi") {
            if (user?.related?.id.isNullOrEmpty())
                groupTaxiFriend.visibility = View.GONE
            else {
                groupTaxiFriend.visibility = View.VISIBLE
                textReferedID.text = user?.related?.id!!
            }
        }
        else
            groupTaxiFriend.visibility = View.GONE

        setupDeleteUser()
    }

    private fun requestDeleteUser(){

        // The deletion request runs only after the user confirms the alert, and the progress
        // overlay covers the request until the response arrives.
        UtilsFunction.showDialogAlert(context, getString(R.string.taxicoming_message), getString(R.string.dialog_message_delete_user), true){
            lyProgress.show()
            modelView.deleteUser().observe(viewLifecycleOwner, {
                lyProgress.hide()

                // Success also needs non-null data; its message is used, or the default delete
                // text if that message is null. Any other outcome shows the error message, or
                // "Error".
                if (it.status == Resource.Status.SUCCESS && it.data !=null){
                    context?.let { c ->
                        c.longToast(it.data.message ?: getString(R.string.message_delete_user))
                    }
                } else {
                    context?.let { ctx ->
                        ctx.longToast(it.error?.message ?: "Error")
                    }
                }
            })
        }
    }

    private fun setupDeleteUser(){

        val deleteUserString = SpannableStringBuilder(getString(R.string.delete_user))
        val clickableSpan = LinkClickableSpan("", "", context) {
            requestDeleteUser()
        }
        // The span covers the whole string, from 0 to its length, so the entire label is
        // clickable.
        deleteUserString.setSpan(clickableSpan, 0, deleteUserString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Without LinkMovementMethod, the TextView would not pass taps to the clickable span.
        deleteUser.movementMethod = LinkMovementMethod.getInstance()
        deleteUser.text = deleteUserString
    }

    internal fun takePicture() {
        // When the permission is missing, the flow continues in onRequestPermissionsResult under
        // code 201.
        if (PermissionUtil.hasPermissions(context, CAMERA))
        {
            openCamera()
        }
        else
        {
            requestPermissions(
                CAMERA,
                201
            )
        }
    }

    internal fun selectImageFromGallery() {

        // When either permission is missing, the flow continues in onRequestPermissionsResult
        // under code 200.
        if (PermissionUtil.hasPermissions(context, STORAGE_PERMISION))
        {
            openPhotoLibrary()
        }
        else
        {
            requestPermissions(
                STORAGE_PERMISION,
                200
            )
        }
    }

    private fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens if no activity can handle image capture or if createImageFile returns
        // null.
        if (takePictureIntent.resolveActivity(context?.packageManager!!) != null) {
            UtilsFunction.createImageFile(context)?.also {
                // The path is stored before launching because the camera writes into the given URI
                // and returns no data; the code 300 branch of onActivityResult reads this path
                // back.
                modelView.absolutePathCamera = it.absolutePath
                val photoURI: Uri = FileProvider.getUriForFile(
                    context!!,
                    "com.fenrolix.customer.etaxicb",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 300)
            }
        }
    }

    private fun openPhotoLibrary() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Reuses 200 as the activity request code; this does not clash with the permission request
        // of the same number because the two results arrive in different callbacks.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.profile_select_picture_title)), 200)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        when (requestCode) {
            200 -> {
                // For the gallery, the grant results are checked; for the camera, the permission
                // is re-queried instead.
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    openPhotoLibrary()
                } else context?.let { ctx ->
                    ctx.longToast(R.string.error_no_permision_granted)
                }
            }

            201 -> {
                if (PermissionUtil.hasPermissions(context, CAMERA))
                    openCamera()
                else context?.let { ctx ->
                    ctx.longToast(R.string.error_no_permision_granted)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and iconEdition stays uninitialised.
        setHasOptionsMenu(true)
        modelView =
            ViewModelProvider(this.activity!!).get(ProfileModelView::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_profile, menu)
        iconEdition = menu.findItem(R.id.action_edit)

        ColorUtil.setColorMenuItem(iconEdition.icon, requireContext())
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit -> {

                userName.isFocusableInTouchMode = true

                // Restores the key listener that initDataView parked in the tag, which makes the
                // name editable again.
                userNameEditText.keyListener = userNameEditText.tag as KeyListener
                userNameEditText.requestFocus()

                editionMode = true
                iconEdition.isVisible = false
                buttonSaveProfile.visibility = View.VISIBLE

                true
            }

            else ->
                super.onOptionsItemSelected(item)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For a gallery result, the resolved file path is kept in the same field as the camera
        // path, so the latest pick replaces an earlier capture. The image is shown as a full-size
        // bitmap, and an IOException only gets logged.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 200) {
            data.data!!.also {
                modelView.absolutePathCamera = FileUtils.getPath(context!!, it)

                try {
                    userImagen.setImageBitmap(MediaStore.Images.Media.getBitmap(context?.contentResolver, it))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 300) {
            // A camera result carries no data intent content, so the stored path is the only link
            // to the photo.
            if (!modelView.absolutePathCamera.isNullOrEmpty()) {
                setPic()
            }
        }
    }

    /**
     * Decodes the photo in two passes: the first reads only its size, and the second decodes it
     * downsampled to the view's current size. For example, a 4000×3000 photo shown in a 400×400
     * view gives min(10, 7) = 7, and BitmapFactory rounds that down to a sample size of 4.
     */
    private fun setPic() {
        // Get the dimensions of the View
        val targetW: Int = userImagen.width
        val targetH: Int = userImagen.height

        val bmOptions = BitmapFactory.Options().apply {
            // Get the dimensions of the bitmap
            inJustDecodeBounds = true

            modelView.absolutePathCamera?.let {
                BitmapFactory.decodeFile(it, this)
            }

            val photoW: Int = outWidth
            val photoH: Int = outHeight

            // Determine how much to scale down the image
            val scaleFactor: Int = min(photoW / targetW, photoH / targetH)

            // Decode the image file into a Bitmap sized to fill the View
            inJustDecodeBounds = false
            inSampleSize = scaleFactor
            inPurgeable = true
        }

        // A null path gives a null bitmap, which clears the image.
        val bitmap = modelView.absolutePathCamera?.let { BitmapFactory.decodeFile(it, bmOptions) }
        userImagen.setImageBitmap(bitmap)
    }
  
}
