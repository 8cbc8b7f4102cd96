/*
 * Wraps the shared Retrofit service for favorite addresses and recent addresses, and keeps no
 * state of its own. Reads, deletes and updates are suspend calls that return the raw Retrofit
 * Response, so callers check for success themselves. They return null when
 * ApiServiceConexion.apiService is null. Creating a favorite instead enqueues the call and reports
 * the outcome later through a LiveData wrapped in Resource.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoriteRepository {

    suspend fun getFavorites(): Response<ArrayList<Favorite>>? {
        return ApiServiceConexion.apiService?.getFavorites()
    }

    suspend fun getLastAddress(): Response<ArrayList<LastAddresses>>? {
        return ApiServiceConexion.apiService?.getLastAddresses()
    }

    fun createFavorite(jsonFavorite: String): LiveData<Resource<Message>> {
        // The JSON text is sent unchanged as the request body, so the caller must pass an already
        // serialized favorite.
        val body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonFavorite)
        val data: MutableLiveData<Resource<Message>> = MutableLiveData()
        // If apiService is null, nothing is enqueued and the returned LiveData never receives a
        // value.
        ApiServiceConexion.apiService?.createFavorite(body)?.enqueue(object : Callback<Message?> {
            override fun onResponse(call: Call<Message?>, response: Response<Message?>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(com.fenroLix.datamodel.Error(
                            ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Message?>, t: Throwable) {
                val message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString()
                // Transport failures are given code 500 even though no HTTP response arrived, so
                // by code alone they look like a server 500.
                data.value = Resource.error(com.fenroLix.datamodel.Error(message, 500))
            }
        })
        return data
    }

    suspend fun deleteFavorite(id: String): Response<Message>? {
        return ApiServiceConexion.apiService?.deleteFavorite(id)
    }

    suspend fun updateFavorite(id: String, jsonFavorite: String): Response<Message>? {
        // The body is encoded the same way as in createFavorite, and the id is passed separately
        // from the JSON.
        val body = RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), jsonFavorite)
        return ApiServiceConexion.apiService?.updateFavorite(id, body)
    }
}
