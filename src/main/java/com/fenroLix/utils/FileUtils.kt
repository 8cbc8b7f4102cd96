/*
 * Builds photo and audio file paths and copies, compresses and deletes those files. Photo names
 * are keyed by a prefix, so getFilesPhoto can find one group and isFileExistsInList one member of
 * it. Each deletion asks the media scanner to rescan the path. Copies run through
 * AsyncTaskCopyFile, which receives the caller's callback, while compressImage and getPath do
 * their work on the calling thread.
 */
package com.fenroLix.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Local photo and audio files. A photo is stored as "<prefix>_<name>.jpg" in the app's external
 * pictures folder; all photos of one prefix (a report, a promo) are listed together.
 */
object FileUtils {

    /**
     * Falls back to internal filesDir when external storage is unavailable. mkdirs runs on every
     * access, so callers can write to the returned folder at once.
     */
    private fun getPhotoDir(context: Context): File =
        (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir).apply { mkdirs() }

    /**
     * Without a name, a new unique file (named after the current time) is returned.
     */
    fun getFilePhoto(context: Context, prefix: String, name: String = System.currentTimeMillis().toString()): File =
        File(getPhotoDir(context), "${prefix}_$name.jpg")

    /**
     * Photos of prefix, sorted by name.
     */
    fun getFilesPhoto(context: Context, prefix: String): List<File> =
        getPhotoDir(context).listFiles { file -> file.name.startsWith("${prefix}_") }?.sortedBy { it.name } ?: emptyList()

    /**
     * For prefix "report" and name "a", this is true only if report_a.jpg exists in the photo
     * folder.
     */
    fun isFileExists(context: Context, prefix: String, name: String): Boolean =
        getFilePhoto(context, prefix, name).exists()

    /**
     * The photo of files stored under name, or null.
     */
    fun isFileExistsInList(files: List<File>, name: String): File? =
        files.firstOrNull { it.nameWithoutExtension.endsWith("_$name") }

    /**
     * Asks the media scanner to index the path again so that the gallery reflects the file's
     * current state.
     */
    fun refreshGallery(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }

    fun deleteFile(context: Context, file: File) {
        // Refreshes the gallery only when a delete actually happened; a missing file or a failed
        // delete is ignored without notice.
        if (file.exists() && file.delete()) refreshGallery(context, file)
    }

    fun deleteAllFiles(context: Context, files: List<File>) {
        // Each file is deleted on its own, so one failure does not stop the rest.
        files.forEach { deleteFile(context, it) }
    }

    /**
     * Copies the picked image uri, re-encoded as JPEG, to the photo file of prefix and name, then
     * runs onDone on the UI thread.
     */
    fun copyFilePhoto(activity: Activity, uri: Uri, prefix: String, name: String = System.currentTimeMillis().toString(), onDone: () -> Unit) {
        // The target path is fixed here, before the copy starts, so a default name uses the time
        // of this call.
        AsyncTaskCopyFile(activity, uri, getFilePhoto(activity, prefix, name), onDone).execute()
    }

    /**
     * Same as copyFilePhoto, but overwrites target.
     */
    fun copyAndReplacePhoto(activity: Activity, uri: Uri, target: File, onDone: () -> Unit) {
        // target is passed as given, so whatever file it names is the one written.
        AsyncTaskCopyFile(activity, uri, target, onDone).execute()
    }

    /**
     * Re-encodes the image file in place as JPEG at quality 70, then runs onDone. An unreadable
     * file is left as it is.
     */
    fun compressImage(file: File, onDone: () -> Unit) {
        try {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            if (bitmap != null) {
                // Opening the stream truncates the file, so decoding has to finish first; until
                // compress writes the image back, the bitmap holds its only copy.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }
                // Frees the pixel memory at once instead of waiting for the garbage collector.
                bitmap.recycle()
            }
        } catch (e: Throwable) {
            // Any error is logged and swallowed, including an out-of-memory error while decoding,
            // because Throwable is caught.
            Log.e("CompressImage", e.message.toString())
        }
        // Runs even after a failure, so the caller always gets its callback, and on the calling
        // thread.
        onDone()
    }

    /**
     * Path of a local file for uri: the file itself for a file uri; otherwise the content is copied
     * to the cache folder and that copy's path is returned. Null when it cannot be read.
     */
    fun getPath(context: Context, uri: Uri): String? {
        // A file uri already names a local path, and that path is returned without any copy.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        return try {
            // Each copy is named after the current time so that repeated picks do not overwrite
            // each other; the copies stay in cacheDir.
            val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}.jpg")
            // When openInputStream returns null, the method returns null and nothing is written to
            // the file.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { input.copyTo(it) }
            } ?: return null
            file.absolutePath
        } catch (e: Throwable) {
            // Any read or write error is logged and turned into a null result.
            Log.e("GetPath", e.message.toString())
            null
        }
    }

    /**
     * Audio file name of the chat of service serviceId.
     */
    fun getFileAudio(context: Context, serviceId: String, name: String): File =
        File(File(context.filesDir, "audio/$serviceId").apply { mkdirs() }, name)
}
