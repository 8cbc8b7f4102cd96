/*
 * Wraps the login endpoints of the shared ApiServiceConexion client in Resource results.
 * Credential login returns a LiveData that starts as loading and is set once by a Retrofit
 * callback. Facebook login is a suspend function that runs on ioDispatcher and returns the
 * Resource directly. Both turn failures into Error objects that carry a status code.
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
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.LoginFacebookRequest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * ioDispatcher defaults to Dispatchers.IO, and only loginFacebook uses it.
 */
class LoginRepository(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {
    fun login(aunthenticationRequest: AuthenticationRequest): LiveData<Resource<Client>> {
        val data = MutableLiveData<Resource<Client>>();
        // Loading is set before enqueueing. If apiService is null, nothing is enqueued and the
        // value stays loading.
        data.value = Resource.loading();
        ApiServiceConexion.apiService?.login(aunthenticationRequest)?.enqueue(object : Callback<Client> {
            override fun onResponse(call: Call<Client>, response: Response<Client>) {
                // A 2xx reply with a null body falls through to the error branch, so the !! below
                // always has a body.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body()!!);
                } else {
                    val error = ErrorUtils.validateError(response, "error")
                    data.value = Resource.error(Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                // Transport or parse failures always get code 500, with the localized text when a
                // context exists and the throwable's message otherwise.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500));
            }
        });

        return data;
    };

    suspend fun loginFacebook(loginFacebookRequest: LoginFacebookRequest): Resource<Client> {
        return withContext(ioDispatcher) {
            return@withContext try {
                val response = ApiServiceConexion.apiService?.loginFacebook(loginFacebookRequest)
                if (response?.isSuccessful == true && response.body() != null) {
                    Resource.success(response.body()!!);
                } else if (response?.code() == 400) {
                    val error = ErrorUtils.validateError(response, "error")
                    Resource.error(Error(error, response.code()))
                } else {
                    val error = ErrorUtils.validateError(response, "error")
                    Resource.error(Error(error, response?.code() ?: 404))
                }
            } catch (ex: Throwable) {
                Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error", 500))
            }
        }
    }
}
