/*
 * Sends a customer's ecollect credentials in two chained Retrofit calls. The first fetches a
 * session token for the selected payment, and the second sends that token with the form data. The
 * single LiveData returned gets exactly one value: either the error of the token call or the
 * answer of the credentials call. initExtas must run first, so that payment is known.
 */
package com.fenroLix.view.ecollect

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.DataEcollect
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SessionPayToken
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ecollect credentials of a payment method: the form's data go to the backend with a session token
 * it issues for that method.
 */
class EcollectViewModel : ViewModel() {
    /**
     * This is read from the "payment" extra. Its id names the token request and goes into the
     * credentials.
     */
    var payment: Payment? = null

    fun initExtas(extras: Bundle) {
        payment = extras.getParcelable("payment")
    }

    /**
     * GET /payments/ecollect/get_session_token/{payment id}, then PUT /payments/ecollect/update_credentials
     * with that token, the customer identification and the card type and brand keys.
     */
    fun sendCredentials(customer: DataEcollect, cardType: String?, cardBrand: String?): LiveData<Resource<SessionPayToken>> {
        val result = MutableLiveData<Resource<SessionPayToken>>()
        ApiServiceConexion.apiService.getSessionToken(payment?.id ?: "").enqueue(object : Callback<SessionPayToken> {
            override fun onResponse(call: Call<SessionPayToken>, response: Response<SessionPayToken>) {
                val token = response.body()?.sessionToken
                if (response.isSuccessful && token != null) {
                    val credentials = JsonObject()
                    credentials.addProperty("session_token", token)
                    credentials.addProperty("payment_id", payment?.id)
                    // The customer object is serialized by Gson as a nested JSON object, not as a
                    // string.
                    credentials.add("customer_identification", Gson().toJsonTree(customer))
                    credentials.addProperty("card_type", cardType)
                    credentials.addProperty("card_brand", cardBrand)
                    // The second request reports through answer, into the same LiveData.
                    ApiServiceConexion.apiService.updateEcollectCredentials(credentials.toString()).enqueue(answer(result))
                } else
                    result.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
            }

            override fun onFailure(call: Call<SessionPayToken>, t: Throwable) {
                // A network failure is reported with code 500 and the app's connection message.
                // The throwable's message is used only when no app context is available.
                result.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return result
    }

    /**
     * This is the callback for the credentials call. A successful status with an empty body still
     * counts as an error.
     */
    private fun answer(result: MutableLiveData<Resource<SessionPayToken>>) = object : Callback<SessionPayToken> {
        override fun onResponse(call: Call<SessionPayToken>, response: Response<SessionPayToken>) {
            result.value = if (response.isSuccessful && response.body() != null) Resource.success(response.body())
                           else Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
        }

        override fun onFailure(call: Call<SessionPayToken>, t: Throwable) {
            result.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
        }
    }
}
