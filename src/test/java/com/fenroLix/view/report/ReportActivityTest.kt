/*
 * Tests of the report screen for service "55": photos are picked from the gallery and the report
 * is sent as a ticket. setUp stores a token, grants camera and storage permissions and opens the
 * activity with id, permalink and type extras. pickFromGallery clicks an add button, picks the
 * dialog's first row and answers the started request with a file Uri. addPhotoFromGallery then
 * waits until listFiles grows to the expected count.
 */
package com.fenroLix.view.report

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import backendstub.Clients
import backendstub.Tickets
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.FileUtils
import com.fenroLix.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportActivityTest {

    private lateinit var activity: ReportActivity

    @Before
    fun setUp() {
        useBackend()
        storeToken(Clients.add("600111222", "secret").authToken)
        val app = RuntimeEnvironment.getApplication()
        // Granted up front so no permission request interrupts picking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val intent = Intent(app, ReportActivity::class.java)
            .putExtra("id", "55").putExtra("permalink", "SRV55").putExtra("type", "service_report")
        activity = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
    }

    /** Add button, "library" row of the source dialog, then the gallery answers with file. */
    private fun pickFromGallery(button: Int, file: File) {
        activity.findViewById<android.view.View>(button).performClick()
        val recycler = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        // Row 0 is created and bound directly instead of laying out the dialog's list.
        val row = recycler.adapter!!.createViewHolder(recycler, 0)
        recycler.adapter!!.bindViewHolder(row, 0)
        row.itemView.performClick()
        // The pending request for result is the gallery pick. It is answered with RESULT_OK and
        // the file's Uri.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun addPhotoFromGallery(button: Int, count: Int) {
        // A different name per count keeps the second picture from overwriting the first.
        val picture = File(activity.cacheDir, "picked$count.png")
        picture.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickFromGallery(button, picture)
        // count is the total expected after this pick: 1, then 2.
        waitFor { activity.listFiles.size == count }
    }

    @Test
    fun reportWithTwoPhotosReachesTheStandIn() {
        addPhotoFromGallery(R.id.btnAdd, 1)
        addPhotoFromGallery(R.id.btnAddOtherImage, 2)
        activity.findViewById<EditText>(R.id.edtCommentReport).setText("The driver took a long way")
        shadowOf(activity).clickMenuItem(R.id.nav_send)
        waitFor { Tickets.all.isNotEmpty() }
        val ticket = Tickets.all.single()
        assertEquals("Incidencia servicio SRV55", ticket.subject)
        assertEquals("55", ticket.serviceId)
        // Each stored photo reaches the ticket in the same order and with the same byte length.
        assertEquals(activity.listFiles.map { it.length().toInt() }, ticket.attachments.map { it.bytes.size })
    }

    @Test
    fun aPickedFileThatIsNoPictureAddsNoPhoto() {
        pickFromGallery(R.id.btnAdd, File(activity.cacheDir, "notes.txt").apply { writeText("not a picture") })
        // Read right after the pick, this is the progress dialog. Waiting until it hides means the
        // screen has finished with the file.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        assertTrue(activity.listFiles.isEmpty())
        // No photo is saved for service "55" either.
        assertTrue(FileUtils.getFilesPhoto(activity, "55").isEmpty())
    }

    @Test
    fun commentOver255CharactersIsRefused() {
        // 256 characters, one over the 255 allowed. The field gets an error and no ticket is
        // created.
        activity.findViewById<EditText>(R.id.edtCommentReport).setText("x".repeat(256))
        shadowOf(activity).clickMenuItem(R.id.nav_send)
        assertEquals(activity.getString(R.string.limit_character), activity.findViewById<EditText>(R.id.edtCommentReport).error)
        assertTrue(Tickets.all.isEmpty())
    }
}
