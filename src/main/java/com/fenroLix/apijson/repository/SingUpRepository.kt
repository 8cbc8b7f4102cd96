/*
 * Turns the sign-up request and the phone and email availability checks into Resource results that
 * hold either the parsed body or an Error with a message and a code. singUp suspends and runs the
 * blocking call on ioDispatcher, so the caller gets the finished result. The two checks instead
 * return a LiveData at once and fill it later from Retrofit's callback. All three follow one rule:
 * a success needs both a 2xx status and a non-null body, and anything else becomes an error.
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
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Only singUp uses ioDispatcher; the availability checks get their threading from Retrofit's
 * enqueue.
 */
class SingUpRepository(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    suspend fun singUp(registrationData: RegistrationData): Resource<Client> {
        return withContext(ioDispatcher) {
            // Any Throwable from the call becomes a 500 error result instead of propagating.
            return@withContext try {
                val response = ApiServiceConexion.apiService?.signup(registrationData)
                // A 2xx reply with an empty body counts as an error, so the !! below cannot fail.
                if (response?.isSuccessful == true && response.body() != null) {
                    Resource.success(response.body()!!)
                } else {
                    val error = ErrorUtils.validateError(response, "error")
                    // response is null only when apiService is null, and then the code falls back
                    // to 404.
                    Resource.error(Error(error, response?.code() ?: 404))
                }
            } catch (ex: Throwable) {
                // Uses the plain text Error when no application context is set.
                Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error", 500))
            }
        }
    }

    fun isPhoneAvailable(phone: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        // If apiService is null nothing is enqueued, and the returned LiveData never receives a
        // value.
        ApiServiceConexion.apiService?.phoneAvailable(phone)?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        // Returned before the reply arrives; observers see a value only once a callback sets it.
        return data
    }

    fun isMailAvailable(email: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        ApiServiceConexion.apiService?.emailAvailable(email)?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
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
