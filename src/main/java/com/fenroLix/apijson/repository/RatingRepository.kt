/*
 * Sends a rating for a service through the shared API client. The outcome is exposed as LiveData
 * that the Retrofit callback sets once the call completes.
 */
package com.fenroLix.apijson.repository

import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingRepository {

    fun setRating(service: Service?, rate: Int): LiveData<Resource<Message>> {
        val data = MutableLiveData<Resource<Message>>()
        val idService : String? = service?.id
        // TextUtils.isEmpty is true for both null and "", so a missing service or id returns a
        // LiveData that is never set, not an error.
        if(TextUtils.isEmpty(idService)){
            return data;
        }

       // If apiService is null, call is null, nothing is enqueued and data stays unset.
       val call = ApiServiceConexion.apiService?.rate(idService!!, rate);
       call?.enqueue(object : Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body()!!);
                } else {
                    val error = ErrorUtils.validateError(response, "error")
                    data.value = Resource.error(Error(error, response.code()))
                }
                // Logs the Resource just stored, whether success or error.
                Log.d("+sendRating", "data" + data.value)
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                // Network or parse failures get code 500, using the connection-failure text when a
                // context is available.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500));
            }
        });

        return data;
    };


}
