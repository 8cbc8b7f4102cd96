/*
 * Searches agrupations by position, optional location and agrupation id, and returns a LiveData
 * that receives one Resource when the enqueued call ends.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgrupationsRepository {
    fun agrupations(latitude: Double, longitude: Double, locationId: String?, agrupationId: String, accounting: Boolean): LiveData<Resource<ArrayList<Agrupation>>> {
        // Returned at once and empty; if apiService is null no request is sent and no value ever
        // arrives.
        val data = MutableLiveData<Resource<ArrayList<Agrupation>>>()
        ApiServiceConexion.apiService?.agrupationsSearch(latitude, longitude, locationId, agrupationId, accounting)?.enqueue(object : Callback<ArrayList<Agrupation>> {
            override fun onResponse(call: Call<ArrayList<Agrupation>>, response: Response<ArrayList<Agrupation>>) {
                // A 204 or other bodiless 2xx fails this test; with no error body the message is
                // "error" with code 204.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Agrupation>>, t: Throwable) {
                // Failures with no HTTP status, such as no connection, get code 500.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
