/*
 * Walks the app from its launcher intent. Each intent is built into a resumed activity with
 * Robolectric and captured to a PNG. If the activity started nothing, its btn_login, when present,
 * is clicked before the next started intent is taken. The walk ends when no activity is started,
 * or after five screens.
 */
package com.fenroLix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): Robolectric creates the Application (useBackend creates the manifest's content
 * providers, as Android does), this starts the manifest's launcher activity with the backend stand-in running,
 * follows the screens the app opens by itself, and the logged-out entry screen's log-in, and saves a PNG of each
 * under target/screens/. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        println("backend stand-in at " + useBackend())
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var shown = 0
        while (intent != null && shown < 5) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // The wait below gives each screen 5 s; runCatching turns waitFor's timeout
            // AssertionError into false, so a screen that waits for the user is still captured.
            shown++
            val started = runCatching { waitFor(5000) { shadowOf(activity).peekNextStartedActivity() != null } }.isSuccess
            // File names follow the order, so the second screen, of class X, becomes 2-X.png.
            screenshot(activity.window.decorView, "$shown-${activity.javaClass.simpleName}")
            if (!started) activity.findViewById<View>(R.id.btn_login)?.performClick()
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun screenshot(view: View, name: String) {
        // 720 x 1280 px is the configured 360 x 640 dp at xhdpi's factor of 2, so the capture
        // covers the whole configured screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
