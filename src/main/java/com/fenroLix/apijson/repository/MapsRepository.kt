/*
 * Fetches directions from the maps web service and wraps the reply in a one-shot LiveData
 * Resource.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.maps.DirectionsResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapsRepository {
    companion object {
        /**
         * Joined to the signed path by plain string concatenation, so signedUrl must start with a
         * slash.
         */
        private const val MAPS_HOST = "https://maps.googleapis.com"
    }

    /**
     * Directions between origin and destination. signedUrl is the signed relative path built from
     * them (MapsUtils.getUrlToSing + UrlSigner); it goes to the maps host without the backend headers.
     */
    fun getRoute(origin: String, destination: String, signedUrl: String): LiveData<Resource<DirectionsResponse>> {
        val data = MutableLiveData<Resource<DirectionsResponse>>()
        // apiWithOutHeader() is called directly rather than through the nullable apiService, so
        // unlike the backend calls this never silently skips the request.
        ApiServiceConexion.apiWithOutHeader().getRoute(MAPS_HOST + signedUrl).enqueue(object : Callback<DirectionsResponse> {
            override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                // Only the HTTP status and the presence of a body decide success; the content of
                // DirectionsResponse is not inspected.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<DirectionsResponse>, t: Throwable) {
                // An unreachable maps host and an unparsable reply both end here with code 500.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
