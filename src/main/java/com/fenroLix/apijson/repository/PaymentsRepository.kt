/*
 * Reads the payment methods offered to the customer or to an agrupation, and sets, deletes or adds
 * one, each call returning a LiveData that gets one Resource when the enqueued request ends. The
 * three change calls answer with a PaymentsAvailableForCustomer, the same type
 * getPaymentsForCustomer returns, so the caller can show the reply directly. lat and lng travel as
 * strings exactly as given.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.AddPaymentRequest
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A null agrupationId is sent as an empty agrupacion_id.
 */
class PaymentsRepository {
    fun getPaymentsForCustomer(agrupationId: String?, lat: String, lng: String, onlyCards: Boolean): LiveData<Resource<PaymentsAvailableForCustomer>> {
        // If apiService is null nothing is enqueued and this LiveData never gets a value, so
        // observers keep waiting.
        val data = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()
        // onlyCards is passed through as is; no filtering happens on the client.
        ApiServiceConexion.apiService?.getPaymentsAvailableForCustomer(agrupationId ?: "", lat, lng, onlyCards)?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                // A 204 or an empty 2xx body fails this check and becomes an error with message
                // "error" and that 2xx code.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                // Code 500 marks failures that never got an HTTP status: no connection, a timeout,
                // or a body that could not be converted.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Same query as getPaymentsForCustomer without onlyCards; answers with PaymentsAvailable
     * instead.
     */
    fun getPaymentsAvailable(agrupationId: String?, lat: String, lng: String): LiveData<Resource<PaymentsAvailable>> {
        val data = MutableLiveData<Resource<PaymentsAvailable>>()
        // Goes to a different endpoint than ServiceRepository.getPaymentsAvailable, which looks
        // methods up by service id.
        ApiServiceConexion.apiService?.getPaymentsAvailableForAgrupation(agrupationId ?: "", lat, lng)?.enqueue(object : Callback<PaymentsAvailable> {
            override fun onResponse(call: Call<PaymentsAvailable>, response: Response<PaymentsAvailable>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailable>, t: Throwable) {
                // Each call issues its own request; two quick calls may complete in either order,
                // each on its own LiveData.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Only payment.id is sent; the rest of the Payment object stays on the client.
     */
    fun setDefaultPaymentMethod(payment: Payment, agrupationId: String?, lat: String, lng: String): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val data = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()
        // payment.id goes as its own argument here, while addPaymentMethod wraps it in an
        // AddPaymentRequest body.
        ApiServiceConexion.apiService?.setDefaultPaymentMethod(payment.id, agrupationId ?: "", lat, lng)?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Mirrors setDefaultPaymentMethod with the same arguments and reply type.
     */
    fun deleteDefaultPaymentMethod(payment: Payment, agrupationId: String?, lat: String, lng: String): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val data = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()
        ApiServiceConexion.apiService?.deleteDefaultPaymentMethod(payment.id, agrupationId ?: "", lat, lng)?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * token may be null and is placed in the request body as given.
     */
    fun addPaymentMethod(payment: Payment, agrupationId: String?, lat: String, lng: String, token: String?): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val data = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()
        // Unlike the other calls, agrupationId is not defaulted to an empty string here; a null
        // goes into AddPaymentRequest as null.
        ApiServiceConexion.apiService?.addPaymentMethod(AddPaymentRequest(payment.id, agrupationId, lat, lng, token))?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // The server's status and message are kept, e.g. a 422 with {"error":"Card
                    // declined"} gives "Card declined" and 422.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                // With no application context t.message is used, and a null message becomes the
                // text "null".
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
