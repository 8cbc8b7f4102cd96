/*
 * Loads the app configuration for the current permalink and validates the session token, each as a
 * one-shot LiveData fed by an enqueued Retrofit call.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfigurationRepository {
    /**
     * Configuration of the current agrupation (permalink). A null latitude or longitude is left out
     * of the query.
     */
    fun loadConfiguration(locale: String, latitude: Double?, longitude: Double?): LiveData<Resource<ConfigurationApp>> {
        val data = MutableLiveData<Resource<ConfigurationApp>>()
        // The permalink is fetched from UtilsFunction on every call rather than stored in the
        // repository.
        ApiServiceConexion.apiService?.configuration(UtilsFunction.getPermalink(), locale, latitude, longitude)?.enqueue(object : Callback<ConfigurationApp> {
            override fun onResponse(call: Call<ConfigurationApp>, response: Response<ConfigurationApp>) {
                // Success needs both a 2xx code and a parsed body; otherwise the message comes
                // from ErrorUtils with the response's own status, e.g. a 404 with {"error":"Not
                // found"} gives "Not found" and 404.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            // Network and conversion failures get the fixed code 500 and the localized connection
            // message, or t.message while no application context is set.
            override fun onFailure(call: Call<ConfigurationApp>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Validates the session token the HTTP client sends; a success carries the current client.
     */
    fun checkToken(): LiveData<Resource<Client>> {
        // Each call makes a fresh LiveData and a fresh request; nothing is cached between checks.
        val data = MutableLiveData<Resource<Client>>()
        ApiServiceConexion.apiService?.validToken()?.enqueue(object : Callback<Client> {
            override fun onResponse(call: Call<Client>, response: Response<Client>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // The server's status is kept as the error code, e.g. 401, so the observer can
                    // branch on it.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
