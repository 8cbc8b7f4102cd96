/*
 * Wraps three API calls that each yield a NativePayment: sending a tip to a gateway URL,
 * requesting a dummy payment by id, and submitting a response string for processing. Each method
 * creates an empty MutableLiveData and enqueues its call on the shared client. The callback then
 * sets success, an ErrorUtils error built from the HTTP reply, or a 500 connection error. No
 * loading value is set first, so observers receive nothing until the callback runs, and nothing at
 * all if apiService is null.
 */
package com.fenroLix.apijson.repository

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.Resource

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedsysRepository {
    fun sendToGateway(url: String, tip: Float): LiveData<Resource<NativePayment>> {
        val data = MutableLiveData<Resource<NativePayment>>();
        ApiServiceConexion.apiService?.sendToGateway(url, tip)?.enqueue(object : Callback<NativePayment> {
            override fun onResponse(call: Call<NativePayment>, response: Response<NativePayment>) {
                // Success needs both a 2xx status and a non-null body. A 2xx reply without a body
                // takes the error branch with that status code.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body()!!);
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(error, response.code()));
                }
            }

            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500));
            }
        });

        return data;
    };

    fun dummyRedsys(id: String): LiveData<Resource<NativePayment>> {
        val data = MutableLiveData<Resource<NativePayment>>();
        // Same flow as sendToGateway, keyed only by the id string.
        ApiServiceConexion.apiService?.redsysDummy(id)?.enqueue(object : Callback<NativePayment> {
            override fun onResponse(call: Call<NativePayment>, response: Response<NativePayment>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body()!!);
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(error, response.code()));
                }
            }

            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500));
            }
        });

        return data;
    };

    fun processResponseWS(response: String): LiveData<Resource<NativePayment>> {
        val data = MutableLiveData<Resource<NativePayment>>();
        ApiServiceConexion.apiService?.processResponseWS(response)?.enqueue(object : Callback<NativePayment> {
            // Here response is the HTTP Response. It shadows the String parameter of the same
            // name, so that payload can't be reached inside this callback.
            override fun onResponse(call: Call<NativePayment>, response: Response<NativePayment>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body()!!);
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(error, response.code()));
                }
            }

            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500));
                // Logs after the error value is set, printing the throwable's message.
                Log.d("+gate", "error" + t.message);
            }
        });

        return data;
    };

}
