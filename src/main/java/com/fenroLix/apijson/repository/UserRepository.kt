/*
 * Wraps the profile-update, account-deletion and privacy-renewal calls of the API service so that
 * each result reaches the UI as LiveData of Resource. Each method creates its own MutableLiveData,
 * enqueues the Retrofit call and returns straight away. The callback later sets either a success
 * or an error state. No state is shared between calls. Retrofit on Android delivers callbacks on
 * the main thread, which is why the callbacks can assign value directly.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserRepository {

    fun updateProfile(name: RequestBody, avatar: MultipartBody.Part?): LiveData<Resource<Client>> {

        val data = MutableLiveData<Resource<Client>>()

        // Observers see the loading state before the request is enqueued.
        data.value = Resource.loading()

        // apiService is nullable; when it is null no request is sent and the returned LiveData
        // stays in the loading state forever.
        val callClient = ApiServiceConexion.apiService?.updateProfile(name, avatar)

        callClient?.enqueue(object : Callback<Client?> {
            override fun onResponse(call: Call<Client?>, response: Response<Client?>) {

                // A 2xx response with an empty body is treated as an error, so a success Resource
                // never carries a null Client.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // ErrorUtils builds the message from the failed response, and the HTTP status
                    // is kept as the error code (for example, a 422 stays 422).
                    val error = ErrorUtils.validateError(response, "error")
                    data.value = Resource.error(error = com.fenroLix.datamodel.Error(error, response.code()))
                }

            }

            override fun onFailure(call: Call<Client?>, t: Throwable) {
                // Transport failures prefer the localized connection text and fall back to the
                // throwable message only when there is no application context; the code 500 marks
                // a failure on the client side rather than a server reply.
                val error = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString()
                data.value = Resource.error(error = com.fenroLix.datamodel.Error(error, 500))
            }

        })


        return data

    }

    /**
     * Unlike updateProfile, no loading state is emitted here, so observers receive nothing until
     * the callback fires.
     */
    fun deleteUser(): MutableLiveData<Resource<ResponseModel>> {

        val dataResult = MutableLiveData<Resource<ResponseModel>>()

        val callClient = ApiServiceConexion.apiService?.deleteUSer()

        callClient?.enqueue(object : Callback<ResponseModel?>{
            override fun onResponse(call: Call<ResponseModel?>, response: Response<ResponseModel?>) {


                if (response.isSuccessful && response.body() != null) {
                    dataResult.value = Resource.success(response.body())
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    dataResult.value = Resource.error(error = com.fenroLix.datamodel.Error(error, response.code()))
                }

            }

            override fun onFailure(call: Call<ResponseModel?>, t: Throwable) {

                // The priority is reversed from the other methods: the throwable's own message
                // wins, and the localized text is used only when that message is null. The message
                // can still end up null if the context is also missing.
                var error: String? = t.message
                if (error == null) {
                    error = FenrolixApplication.context?.getString(R.string.failed_conexion)
                }

                dataResult.value = Resource.error(error = com.fenroLix.datamodel.Error(error,500))

            }

        })



        return dataResult

    }

    /**
     * Accepts the renewed privacy policy for the logged-in client.
     */
    fun renewPrivacy(): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        // The callback is typed with a non-null ResponseModel, but the body is still null-checked
        // because Retrofit can return an empty body.
        ApiServiceConexion.apiService?.renewPrivacy()?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(com.fenroLix.datamodel.Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                data.value = Resource.error(com.fenroLix.datamodel.Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        // The method returns before the request finishes; the value stays unset until the callback
        // runs, and stays unset for good if apiService is null.
        return data
    }

}
