/*
 * Connects the Facebook SDK to LiveData for sign-in. loginFacebook registers a callback on the
 * LoginManager singleton through this instance's callbackManager, and reports the login outcome as
 * a Resource. userFacebook uses the current access token to request the user's profile from the
 * Graph API and maps it into a Client.
 */
package com.fenroLix.apijson.repository

import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginFacebookRepository {

    /**
     * Public so the screen hosting the login flow can pass its activity results here, which lets
     * the registered callback fire.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    fun loginFacebook(): MutableLiveData<Resource<LoginResult>> {
        val data = MutableLiveData<Resource<LoginResult>>()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                loginResult.getRecentlyGrantedPermissions()
                data.value = Resource.success(loginResult)
            }

            override fun onCancel() {
                // Cancellation is reported as an error with code 5, not as a separate state.
                data.value = Resource.error(com.fenroLix.datamodel.Error("operacion cancelada", 5))
            }

            override fun onError(exception: FacebookException) {
                data.value = Resource.error(com.fenroLix.datamodel.Error(exception.message, 400))
            }
        })
        return data
    }

    fun userFacebook(): LiveData<Resource<Client>> {
        val data: MutableLiveData<Resource<Client>> = MutableLiveData<Resource<Client>>()
        // Uses whatever token is current, so this only returns a profile after a login has
        // succeeded.
        val request: GraphRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken())
        { json, response ->
            if (response.error == null) {
                val client: Client = Client()
                // Email is read only when present, while name and id are read without a check.
                if (json.has("email"))
                    client.email = json.getString("email")
                client.name = json.getString("name")
                client.fbUid = json.getString("id")
                // The avatar comes from picture.data.url, and any failure in that nested lookup is
                // logged so the client is still returned without an avatar.
                try {
                    if (json.has("picture"))
                        client.avatar = json.getJSONObject("picture").getJSONObject("data").getString("url")
                } catch (e: Throwable) {
                    Log.e("LoginFacebook", e.message.toString())
                }
                data.value = Resource.success(client)
            } else {
                data.value = Resource.error(com.fenroLix.datamodel.Error(
                        response.error.errorMessage, response.error.errorCode))
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,link,email,picture.type(large)")
        // Parameters are attached before executeAsync because the request is sent with them at
        // that point.
        request.parameters = parameters
        request.executeAsync()

        return data
    }
}
