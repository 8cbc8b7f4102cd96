/*
 * Asks the backend to start password recovery for an email within an agrupation and reports the
 * outcome as a one-shot LiveData Resource.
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
import com.fenroLix.datamodel.ResponseModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RememberPassRepository {
    /**
     * The permalink is sent as agrupacion_id.
     */
    fun rememberPass(email: String, permalink: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        // email is sent as given, with no format or blank check here.
        ApiServiceConexion.apiService?.recoverPassword(email, permalink)?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    // Success needs a 2xx with a body; a 2xx without one is reported as "error"
                    // with that status.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                // A dropped connection gives code 500 and the localized connection message.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
