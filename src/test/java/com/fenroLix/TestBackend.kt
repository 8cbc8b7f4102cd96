/*
 * Shared setup for the Robolectric tests. useBackend must run first in each test: it creates the
 * providers for that test's application and points prefs.urlBase at a freshly reset Backend.
 * storeToken then signs the client in, and waitFor drives the main looper while the server answers
 * on other threads.
 */
package com.fenroLix

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import backendstub.Backend
import com.fenroLix.apijson.ApiServiceConexion
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Creates the app's content providers (once per application), starts the backend stand-in from its initial state and
 * points the app's own setting prefs.urlBase at it.
 */
fun useBackend(): String {
    createProviders()
    // Retrofit posts callbacks to the main thread only on Android's VM, which it knows by this name.
    System.setProperty("java.vm.name", "Dalvik")
    val url = Backend.start()
    // reset returns the server to its initial data, so one test's accounts and messages do not
    // reach the next.
    Backend.reset()
    prefs.urlBase = url
    return url
}

/**
 * Holds the application the providers were last created for; the identity check means a new
 * application per test triggers creation again.
 */
private var providersOf: Application? = null

/**
 * The host's part that Robolectric leaves out: Android creates the content providers the manifest declares when the
 * application starts (the Facebook SDK and Picasso set themselves up in theirs). Once per application.
 */
@Suppress("UNCHECKED_CAST")
private fun createProviders() {
    val app = RuntimeEnvironment.getApplication()
    if (providersOf === app) return
    providersOf = app
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.orEmpty()
        // FileProvider keeps its paths in a static cache, made by the application that creates it first; here each
        // test's application has its own files dir, so FileProvider is left to its first use.
        .filter { it.name != FileProvider::class.java.name }
        .forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
}

/** A stored session as the app keeps it: the token in prefs and on the HTTP client. */
fun storeToken(token: String) {
    prefs.token = token
    ApiServiceConexion.setTokenInteceptorToHttp(token)
}

/** Runs the main looper until the condition holds: the stand-in answers on OkHttp's threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Each pass drains the main-looper tasks that are due, checks the condition, then the
    // deadline, and sleeps 20 ms; with the default 10000 ms, a condition still false after about
    // 10 s throws.
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
