package com.fenroLix.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R

import java.io.File
import java.io.FileOutputStream

import kotlin.io.use

/**
 * Class to get image from uri and compress to copy in the new path. Show progress dialog and call the success method when finish
 * @param context activity to show the dialog
 * @param sourceFile image uri
 * @param destineFile file where to copy the bitmap
 * @param success the code to execute when finish
 * */
@SuppressLint("StaticFieldLeak")
class AsyncTaskCopyFile(val context: Activity, private val sourceFile: Uri, private val destineFile: File, private val success: () -> Unit) : AsyncTask<String, String, Boolean>() {

    /**
     * Shown in onPreExecute and dismissed in onPostExecute on the UI thread.
     */
    private var progress: MaterialDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()
        progress = UtilsFunction.showProgressDialog(context, context.getString(R.string.loading_file))
    }

    /**
     * False when the source cannot be opened or decoded or the file cannot be opened or written;
     * success then does not run.
     */
    override fun doInBackground(vararg params: String?): Boolean {
        try {
            val options = BitmapFactory.Options()
            // Decodes the full bitmap, not just its bounds.
            options.inJustDecodeBounds = false
            val inputStream = context.contentResolver.openInputStream(sourceFile)
            // An unopenable or undecodable source fails the copy before the output file is touched.
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it, null, options) } ?: return false
            FileOutputStream(destineFile).use {
                // Always re-encoded as JPEG at quality 70, whatever the source format.
                val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it)
                it.flush()
                it.close()
                bitmap.recycle()
                // compress answers false when a write fails, leaving a partial file.
                if (!written) return false
            }
            // Runs after the stream is closed, so the gallery sees the finished file.
            FileUtils.refreshGallery(context.applicationContext, destineFile)
        } catch (e: Throwable) {
            Log.e("CopyFile", e.message.toString())
            return false
        }

        return true
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        progress?.dismiss()
        if (result == true)
            success.invoke()
    }
}
