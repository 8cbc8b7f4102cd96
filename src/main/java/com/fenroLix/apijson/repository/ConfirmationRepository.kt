/*
 * Sends a confirmation request and asks for its code to be resent, each returning a LiveData that
 * receives one Resource once the enqueued call finishes.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.parameters.ConfirmationRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmationRepository {
    fun confirmation(confirmationRequest: ConfirmationRequest): LiveData<Resource<Client>> {
        // Returned before the request completes; observers see nothing until onResponse or
        // onFailure sets a value on the main thread.
        val data = MutableLiveData<Resource<Client>>()
        ApiServiceConexion.apiService?.confirm(confirmationRequest)?.enqueue(object : Callback<Client> {
            override fun onResponse(call: Call<Client>, response: Response<Client>) {
                // response.body() is read twice; Retrofit keeps the converted body, so both reads
                // see the same Client.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                // t.message can be null, in which case toString() yields the text "null" when no
                // application context exists.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Takes the same ConfirmationRequest type as confirmation, so a caller can reuse one object
     * for both calls.
     */
    fun reSendCode(confirmationRequest: ConfirmationRequest): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        ApiServiceConexion.apiService?.resendCode(confirmationRequest)?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // A 2xx with an empty body also lands here: errorBody is null, so the message
                    // is "error" with that 2xx code.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
