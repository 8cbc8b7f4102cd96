/*
 * Sends the device messaging token to the server without waiting for the reply. The outcome shows
 * up only in debug logs, so callers never learn whether registration worked.
 */
package com.fenroLix.apijson.repository

import android.util.Log

import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Token

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenRepository {

    /**
     * Registers the Firebase messaging token of this device for the logged-in customer. The
     * result is only logged.
     */
    fun sendToken(token: String) {
        ApiServiceConexion.apiService?.sendToken(Token(token))?.enqueue(object : Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                // A 2xx reply logs nothing; only failed status codes are logged.
                if (!response.isSuccessful) Log.d(TAG, "sendToken failed: " + response.code())
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                // Network or parsing failures end here, again only as a log line.
                Log.d(TAG, "sendToken failed: " + t.message)
            }
        })
    }

    companion object {
        private const val TAG = "TokenRepository"
    }
}
