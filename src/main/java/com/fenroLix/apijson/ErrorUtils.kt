/*
 * Turns the error body of a failed Retrofit response into one user-facing message, trying two JSON
 * shapes in turn before falling back to the caller's default.
 */
package com.fenroLix.apijson

import com.fenroLix.datamodel.ArrayErrorResponse
import com.fenroLix.datamodel.SimpleErrorResponse
import com.google.gson.Gson
import retrofit2.Response

object ErrorUtils {

    /**
     * Message of an unsuccessful response, read from its error body: first as SimpleErrorResponse
     * ({"error"|"message"|"status": "..."}), then as ArrayErrorResponse (errors joined by new
     * lines, else title). A null response, an empty body or an unreadable one gives defaultError.
     */
    fun validateError(response: Response<*>?, defaultError: String): String {
        // The body is a one-shot stream, so it is read once here and the same string feeds both
        // parse attempts; a read failure counts as no body.
        val body = try {
            response?.errorBody()?.string()
        } catch (e: Throwable) {
            null
        }
        if (body.isNullOrBlank()) return defaultError

        val gson = Gson()
        try {
            val simple = gson.fromJson(body, SimpleErrorResponse::class.java)
            if (!simple?.error.isNullOrBlank()) return simple.error!!
        } catch (e: Throwable) {
        }
        try {
            val array = gson.fromJson(body, ArrayErrorResponse::class.java)
            // Two errors such as "Name required" and "Email taken" come back as one two-line
            // string.
            if (!array?.errors.isNullOrEmpty()) return array.errors!!.joinToString("\n")
            if (!array?.title.isNullOrBlank()) return array.title!!
        } catch (e: Throwable) {
        }
        return defaultError
    }
}
