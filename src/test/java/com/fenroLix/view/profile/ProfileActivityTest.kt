/*
 * Tests of the profile screen: editing the name, uploading an avatar and asking for account
 * removal. setUp registers a client with an email and stores its token. It also sets
 * FenrolixApplication.client to a copy of that record, so the screen starts with the same data the
 * backend holds. Edits go through the fragment's edit action. Results are checked on the
 * backendstub records (client, Profiles) and on prefs.
 */
package com.fenroLix.view.profile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backendstub.Backend
import backendstub.Clients
import backendstub.Profiles
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.prefs
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    private lateinit var client: backendstub.ClientRecord

    @Before
    fun setUp() {
        useBackend()
        client = Clients.add("600444555", "secret", "Ana", "ana@example.com")
        storeToken(client.authToken)
        // A round trip through JSON turns the backendstub ClientRecord into the app's Client, with
        // fields matched by their JSON names.
        FenrolixApplication.client = Backend.gson.fromJson(Backend.gson.toJson(client), Client::class.java)
    }

    /** Opens the profile in edit mode (the toolbar's edit action). */
    private fun openEditing(): ProfileActivity {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The edit action is handled by the profile fragment, so it is invoked on the fragment
        // with a RoboMenuItem rather than through the activity's menu.
        activity.supportFragmentManager.findFragmentById(R.id.fragmentProfile)!!.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        return activity
    }

    @Test
    fun nameEditReachesTheStandInAndPrefs() {
        val activity = openEditing()
        activity.findViewById<EditText>(R.id.userNameEditText).setText("Ana María")
        activity.findViewById<View>(R.id.buttonSaveProfile).performClick()
        waitFor { prefs.nameClient == "Ana María" }
        // Saving updates both prefs and the backend record.
        assertEquals("Ana María", client.name)
    }

    @Test
    fun emptyNameSendsNothing() {
        val activity = openEditing()
        val name = activity.findViewById<EditText>(R.id.userNameEditText)
        name.setText("")
        activity.findViewById<View>(R.id.buttonSaveProfile).performClick()
        // An empty name sets an error on the field. The progress layout stays GONE and the backend
        // keeps the old name, which shows no request went out.
        assertNotNull(name.error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lyProgress).visibility)
        assertEquals("Ana", client.name)
    }

    @Test
    fun aRefusedSaveGivesTheScreenBack() {
        val activity = openEditing()
        // The token is replaced after the screen opens, so only the save is refused.
        storeToken("expired-token")
        activity.findViewById<EditText>(R.id.userNameEditText).setText("Ana María")
        activity.findViewById<View>(R.id.buttonSaveProfile).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // After the refusal the progress layout is hidden again and the name is unchanged.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lyProgress).visibility)
        assertEquals("Ana", client.name)
    }

    @Test
    fun pickedPhotoIsUploadedAsTheAvatar() {
        val activity = openEditing()
        activity.findViewById<View>(R.id.userImagen).performClick()
        val options = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        // The options list is laid out by hand so a holder exists at position 0. AT_MOST lets its
        // height wrap its rows.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        options.layout(0, 0, 1080, 1920)
        options.findViewHolderForAdapterPosition(0)!!.itemView.performClick()   // gallery
        // Android asks for the storage permission; the user allows it.
        val ask = shadowOf(activity).lastRequestedPermission
        // Grants whatever the activity last asked for, then delivers an all-GRANTED result, as
        // Android would after the user approves.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(*ask.requestedPermissions)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // Arbitrary bytes, only compared byte for byte after the upload.
        val bytes = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, -1, -2)
        val photo = File(activity.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        // After the permission, the activity's pending request for result is the gallery pick. It
        // is answered with the file's Uri.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        activity.findViewById<View>(R.id.buttonSaveProfile).performClick()

        waitFor { client.avatar != null }
        // The upload is stored under the client id and the file's name, with exactly the bytes
        // written.
        assertArrayEquals(bytes, Profiles.files["${client.id}/photo.jpg"])
        // prefs end up holding the same avatar value the backend set.
        waitFor { prefs.avatarClient == client.avatar }
    }

    @Test
    fun deletionAsksFirstThenSendsTheRequest() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val link = activity.findViewById<TextView>(R.id.deleteUser)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
        // Nothing is requested until the dialog is confirmed.
        assertTrue(Profiles.removeRequested.isEmpty())

        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(client.id in Profiles.removeRequested)
        assertEquals("Your account will be removed", ShadowToast.getTextOfLatestToast())
    }
}
