/*
 * Sets up process-wide state when the app starts and keeps it in companion fields: Crashlytics,
 * preferences, locale, the stored client, the local database and the application context. onCreate
 * orders these steps so that Crashlytics exists before the client setter uses it, and the client
 * is read only after preferences are created. The top-level prefs, firebaseCrashlytics and
 * getDataBase accessors at the end read these fields, with fallbacks for the last two.
 */
package com.fenroLix

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import com.fenroLix.daodatabase.FenrolixLocalDB
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.NotificationFirebase
import com.fenroLix.managers.PreferencesManager
import com.fenroLix.utils.UtilsFunction
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.util.Locale

class FenrolixApplication : Application() {
    companion object {
        /**
         * Each assignment also sets the Crashlytics user id to the client's phone, or to an empty
         * string when the client or phone is null.
         */
        var client: Client? = null
            set(value) {
                field = value
                firebaseCrashlytics?.also {
                    it.setUserId(value?.phone ?: "")
                }
            }
        var prefs: PreferencesManager? = null
        var configurationApp: ConfigurationApp? = null
        var notification: NotificationFirebase? = null
        var dB: FenrolixLocalDB? = null

        var locale:Locale? = null

        var firebaseCrashlytics: FirebaseCrashlytics? = null
        var context: Context? = null
    }

    /**
     * Deletes ZoomTables.data from the files directory at most once. The "fixed" flag is written
     * only when the file existed, so the check repeats on each start until it is found.
     */
    private fun fixedTemporalGoogleMaps() {
        val google_prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
        if (!google_prefs.contains("fixed")) {
            val corruptedZoomTables = File(filesDir, "ZoomTables.data")
            if (corruptedZoomTables.exists()) {
                try {
                    corruptedZoomTables.delete()
                    google_prefs.edit().putBoolean("fixed", true).apply()
                } catch (e: Throwable) {
                    Log.e("Fatal Error", "Couldn't delete google maps file $corruptedZoomTables")
                }

            }
        }
    }

    override fun onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Must run before client is assigned, so the client setter finds a Crashlytics instance.
        setCustomCrash()
        prefs = PreferencesManager(applicationContext)
        // The first entry of the configuration's locale list on one branch, the single deprecated
        // locale field on the other.
        locale = if (UtilsFunction.isAndroidN()) applicationContext.resources.configuration.locales[0] else applicationContext.resources.configuration.locale
        client = (prefs!!.client)
        dB = FenrolixLocalDB.getInstance(this)
        super.onCreate()

        // *** FIX TEMPORAL BUGS de GOOGLE MAPS  *** //
        fixedTemporalGoogleMaps()
        // Set last, so getDataBase's fallback needs onCreate to have finished.
        context = applicationContext
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Called after super.attachBaseContext, so classes in secondary dex files can load before
        // onCreate.
        MultiDex.install(this)

    }

    private fun setCustomCrash() {
        FirebaseApp.initializeApp(this)
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics?.setCrashlyticsCollectionEnabled(true)
        firebaseCrashlytics?.setCustomKey("VERSION", BuildConfig.VERSION_CODE)

    }
}

/**
 * Throws if read before onCreate has created the preferences.
 */
val prefs: PreferencesManager get() = FenrolixApplication.prefs!!
val firebaseCrashlytics: FirebaseCrashlytics get() = FenrolixApplication.firebaseCrashlytics ?: FirebaseCrashlytics.getInstance()
/**
 * Opens the database through the stored context when dB is null; throws if context is also unset.
 */
fun getDataBase(): FenrolixLocalDB = FenrolixApplication.dB ?: FenrolixLocalDB.getInstance(FenrolixApplication.context!!)
