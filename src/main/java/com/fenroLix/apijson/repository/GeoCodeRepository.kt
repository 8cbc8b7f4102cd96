/*
 * Runs address lookups against the shared Retrofit service and turns each callback result into a
 * Resource inside a new LiveData. Both methods follow one pattern: create the LiveData, enqueue
 * the call, return at once, and fill in the value when Retrofit calls back. A successful response
 * with a body becomes success. Any other HTTP response becomes an error carrying the text from
 * ErrorUtils.validateError and the status code. A network failure becomes an error with code 500.
 * Each call gets its own LiveData, so calls share no state.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GeoCodeRepository {
    fun geoCodeSearch(address: String, position: Position?): LiveData<Resource<GeocodeSearchResult>> {
        val data: MutableLiveData<Resource<GeocodeSearchResult>> = MutableLiveData()
        // The position is optional: without one, latitude and longitude are passed as null, and
        // the last argument is always true.
        ApiServiceConexion.apiService?.geocodeSearch(address,
                position?.latitude, position?.longitude, true)?.enqueue(object : Callback<GeocodeSearchResult?> {
            override fun onResponse(call: Call<GeocodeSearchResult?>, response: Response<GeocodeSearchResult?>) {
                if (response.isSuccessful && response.body() != null) {
                    // Assigning value directly instead of using postValue relies on this callback
                    // running on the main thread.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(com.fenroLix.datamodel.Error(
                            ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<GeocodeSearchResult?>, t: Throwable) {
                // The localized connection-failure text is preferred, and the throwable's message
                // is used only when no application context is set.
                val message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString()
                data.value = Resource.error(com.fenroLix.datamodel.Error(message, 500))
            }
        })
        return data
    }

    fun geoCodeReverse(parameters: GeocodeReverseParameters): LiveData<Resource<GeoResponse>> {
        val data: MutableLiveData<Resource<GeoResponse>> = MutableLiveData()
        // The parameters object is passed to the service as it is.
        ApiServiceConexion.apiService?.geocodeReverse(parameters)?.enqueue(object : Callback<GeoResponse?> {
            override fun onResponse(call: Call<GeoResponse?>, response: Response<GeoResponse?>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(com.fenroLix.datamodel.Error(
                            ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<GeoResponse?>, t: Throwable) {
                val message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString()
                data.value = Resource.error(com.fenroLix.datamodel.Error(message, 500))
            }
        })
        return data
    }

}
