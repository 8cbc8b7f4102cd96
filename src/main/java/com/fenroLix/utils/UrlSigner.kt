/*
 * Signs a request path by computing HMAC-SHA1 over the exact path-and-query text under the decoded
 * key and appending the URL-safe Base64 digest as a parameter; one stateless instance can sign any
 * number of paths.
 */
package com.fenroLix.utils

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs Google Maps web service URLs: HMAC-SHA1 of the path and query, keyed with the URL-safe
 * Base64-decoded private key, appended as a URL-safe Base64 "signature" parameter.
 */
class UrlSigner {

    /**
     * urlToSign is the relative path with its query, e.g. "/maps/api/directions/json?origin=...";
     * the result is the same path with "&signature=..." appended.
     */
    fun signRequest(urlToSign: String): String {
        // The key is decoded again on every call; a key string that is not valid Base64 makes
        // decode throw IllegalArgumentException.
        val key = Base64.decode(PRIVATE_KEY, Base64.URL_SAFE or Base64.NO_WRAP)
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        val signature = Base64.encodeToString(mac.doFinal(urlToSign.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP)
        // Joining with '&' requires urlToSign to already carry a query part.
        return "$urlToSign&signature=$signature"
    }

    companion object {
        private const val PRIVATE_KEY = "YOUR_PRIVATE_KEY"
    }
}
