/*
 * Relays a SOAP envelope to an external card gateway and hands back its raw reply as a string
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedsysWebServiceRepository {

    /**
     * Posts the SOAP trataPeticion envelope (CreditCard.soapString) to the card gateway web service
     * at url (the address the backend hands out with the operation, RedsysModel.url) and returns its
     * raw reply, which is then forwarded to the backend (RedsysRepository.processResponseWS).
     * The request goes without the backend headers, so the session token never reaches the gateway.
     */
    fun sendData(url: String?, soap: String): LiveData<Resource<String>> {
        val data = MutableLiveData<Resource<String>>()
        // A null or empty url yields an error at once; this setValue runs on the caller's thread,
        // so sendData must be called on the main thread.
        if (url.isNullOrEmpty()) {
            data.value = Resource.error(Error("error", 500))
            return data
        }
        // url is smart-cast to non-null from here on; it is used whole, with no base host added.
        ApiServiceConexion.apiWithOutHeader().sendSoap(url, soap).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A SOAP fault inside a 2xx body still comes back as success, since only the HTTP
                // status and the presence of a body are checked.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            // Gateway timeouts and unreachable hosts report code 500 with the connection message.
            override fun onFailure(call: Call<String>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
