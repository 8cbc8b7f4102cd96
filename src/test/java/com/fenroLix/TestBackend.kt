package com.fenroLix

import android.os.Looper
import backendstub.Backend
import com.fenroLix.apijson.ApiServiceConexion
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in from its initial state and points the app's own setting prefs.urlBase at it. */
fun useBackend(): String {
    // Retrofit posts callbacks to the main thread only on Android's VM, which it knows by this name.
    System.setProperty("java.vm.name", "Dalvik")
    val url = Backend.start()
    Backend.reset()
    prefs.urlBase = url
    return url
}

/** A stored session as the app keeps it: the token in prefs and on the HTTP client. */
fun storeToken(token: String) {
    prefs.token = token
    ApiServiceConexion.setTokenInteceptorToHttp(token)
}

/** Runs the main looper until the condition holds: the stand-in answers on OkHttp's threads. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}
