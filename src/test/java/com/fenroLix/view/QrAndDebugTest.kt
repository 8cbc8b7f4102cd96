/*
 * Two Robolectric checks against the Backend server. The first decodes the QR image that
 * ViewQrActivity draws and expects the stored client's permalink. The second reaches the debug
 * screen from LoginActivity, which refuses a malformed custom url but switches the API to a valid
 * one with fresh headers.
 */
package com.fenroLix.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.datamodel.Client
import com.fenroLix.prefs
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.view.login.LoginActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection

@RunWith(RobolectricTestRunner::class)
class QrAndDebugTest {

    private lateinit var url: String

    @Before
    fun setUp() {
        // Kept so the second test can point the debug screen back at this server.
        url = useBackend()
    }

    @Test
    fun myQrDecodesToMyPermalink() {
        prefs.client = Client(id = "1", permalink = "ab12cd34")
        val activity = Robolectric.buildActivity(ViewQrActivity::class.java).setup().get()
        // The ImageView must hold a BitmapDrawable; its pixels go to ZXing's QRCodeReader, which
        // throws if it finds no code.
        val bitmap: Bitmap = (activity.findViewById<ImageView>(R.id.image_qr_view).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals("ab12cd34", read.text)
    }

    @Test
    fun debugScreenRejectsAMalformedUrlAndMovesTheApiToAValidOne() {
        // A token set before the switch, so the later request can show that it is not carried to
        // the new url.
        storeToken("token-of-the-old-server")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // These credentials make LoginActivity start DebugActivity, and that started intent builds
        // the screen below.
        login.findViewById<EditText>(R.id.login_phone).setText("1234567890")
        login.findViewById<EditText>(R.id.password).setText("debugetaxi")
        login.findViewById<Button>(R.id.email_sign_in_button).performClick()
        val activity = Robolectric.buildActivity(DebugActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Resuming with no choice saved selects production, away from the stand-in.
        assertNotEquals(url, prefs.urlBase)

        activity.findViewById<View>(R.id.clickCustom).performClick()
        // The custom-url dialog is the latest one shown; its edit field and accept button are
        // found inside it.
        val dialog = ShadowDialog.getLatestDialog()
        val edit = dialog.findViewById<EditText>(R.id.edtViewDebug)
        // Rejected text leaves the dialog open with the error on the field, so the same views are
        // reused for the valid url.
        edit.setText("not a url")
        dialog.findViewById<Button>(R.id.acceptViewDebug).performClick()
        assertEquals("Ingrese una url valida", edit.error)

        edit.setText(url)
        dialog.findViewById<Button>(R.id.acceptViewDebug).performClick()
        assertEquals(true, activity.findViewById<CheckBox>(R.id.checkCustom).isChecked)
        assertEquals(url, prefs.urlBase)
        // A real call through ApiServiceConexion proves the switch: HTTP 200 means the request
        // reached this server.
        val answer = ApiServiceConexion.apiService.phoneAvailable("0034600111222").execute()
        assertEquals(HttpURLConnection.HTTP_OK, answer.code())
        // Each switch of the url replaces the client's headers: one set, and the old token is not sent.
        assertEquals(1, answer.raw().request().headers("User-Agent").size)
        assertNull(answer.raw().request().header("Authorization"))
    }
}
