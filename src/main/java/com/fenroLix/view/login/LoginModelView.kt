/*
 * A view model that runs email/password and Facebook sign-in and hands each attempt's outcome to
 * the screen as LiveData of Resource<Client>. A successful result is saved to prefs and the
 * application object, its auth token is installed on the HTTP client, and the Firebase messaging
 * token is sent. The Facebook path chains three stages: the Facebook login, the Facebook user
 * lookup once email permission is granted, then the app's own Facebook login, run in
 * viewModelScope. The Facebook avatar is then fetched at 100x100, written to a JPEG file and
 * uploaded as the profile image.
 */
package com.fenroLix.view.login

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.prefs
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.LoginFacebookRepository
import com.fenroLix.apijson.repository.LoginRepository
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.apijson.repository.UserRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.LoginFacebookRequest
import com.fenroLix.utils.UtilsFunction
import com.facebook.CallbackManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import kotlinx.coroutines.launch

class LoginModelView(application: Application) : AndroidViewModel(application) {
    var repository: LoginRepository = LoginRepository()
    /**
     * Set from the Facebook user just before the app's Facebook login request is built from its
     * fbUid and email.
     */
    private lateinit var dataClient: Client
    /**
     * Replaced on every login or loginFacebook call, so each call returns a fresh chain.
     */
    private var client: LiveData<Resource<Client>>? = null
    var clientFromFacebook: LiveData<Resource<Client>>? = null
    private val repositoryFacebook: LoginFacebookRepository = LoginFacebookRepository()
    val callbackManager: CallbackManager = repositoryFacebook.callbackManager

    /**
     * The saving work runs inside the map function, so it happens only while the returned LiveData
     * has an active observer.
     */
    fun login(authenticationRequest: AuthenticationRequest): LiveData<Resource<Client>> {
        if (client == null) {
            client = MutableLiveData()
        }
        client = this.repository.login(authenticationRequest)

        // Runs on every emission, so each SUCCESS carrying data saves the client and sends the
        // token again.
        client = Transformations.map(client!!) {
            if (it.status == Resource.Status.SUCCESS) {
                it.data?.let { data ->
                    saveData(data)
                    sendFirebaseToken()
                }
            }
            // The resource passes through unchanged, so observers also see loading and error
            // states.
            it
        }
        return client!!
    }

    /**
     * The token is fetched asynchronously and sent only when the task succeeded and its text is
     * not empty.
     */
    private fun sendFirebaseToken() {
        val repository = TokenRepository()
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String?> ->
            if (task.isSuccessful && !TextUtils.isEmpty(task.result.toString())) {
                repository.sendToken(task.result.toString())
            }
        }
    }

    /**
     * Called before sendFirebaseToken and the avatar upload, so the interceptor already carries
     * the new auth token for those requests.
     */
    private fun saveData(data: Client) {
        data.selected = true
        prefs.client = data
        // A null avatar is stored as an empty string.
        prefs.avatarClient = data.avatar ?: ""

        FenrolixApplication.client = data
        ApiServiceConexion.setTokenInteceptorToHttp(data.auth_token)
        UtilsFunction.validateClients(data)
    }

    /**
     * For example, a SUCCESS whose newly granted permissions hold only public_profile leads to the
     * code-400 error, as does any other result lacking email. Without a result, the Facebook error
     * is passed on.
     */
    private fun continueWithFacebook(): LiveData<Resource<Client>> {
        val context: Context = getApplication()
        return Transformations.switchMap(repositoryFacebook.loginFacebook()) {
            val facebookResult = it.data
            if (it.status == Resource.Status.SUCCESS && facebookResult != null &&
                facebookResult.recentlyGrantedPermissions.contains("email")
            ) {
                repositoryFacebook.userFacebook()
            } else if (facebookResult != null && !facebookResult.recentlyGrantedPermissions.contains("email")) {
                MutableLiveData<Resource<Client>>().apply {
                    // The message joins the app name and the missing-permission text with a space.
                    val error = Error(
                        context.getString(R.string.app_name).toString() +
                                " " + context.getString(R.string.error_fb_no_mail_permission),
                        400
                    )
                    value = Resource.error(error)
                }
            } else
                MutableLiveData<Resource<Client>>().apply {
                    value = Resource.error(it.error)
                }
        }
    }

    fun loginFacebook(): LiveData<Resource<Client>> {
        clientFromFacebook = continueWithFacebook()
        val loginFacebookResource = MutableLiveData<Resource<Client>>()
        // Each Facebook user emission that is not an error starts a new request; error emissions
        // are routed to the shared loginFacebookResource instead.
        client = Transformations.switchMap(clientFromFacebook!!) {
            val dataFb = it.data
            if (it.status !== Resource.Status.ERROR && dataFb != null) {
                dataClient = dataFb
                val request = LoginFacebookRequest()
                request.fb_uid = dataClient.fbUid
                request.email = dataClient.email
                request.agrupacion_id = UtilsFunction.getPermalink()
                // Each successful Facebook login gets its own result LiveData
                MutableLiveData<Resource<Client>>().apply {
                    viewModelScope.launch {
                        // viewModelScope runs on the main thread, so setting value here is allowed
                        // after the suspending call returns.
                        value = repository.loginFacebook(request)
                        // Here it is the switchMap's Facebook resource, so the server's client
                        // takes the Facebook avatar URL that uploadPhotoFb later loads.
                        value?.data?.avatar = it.data!!.avatar
                        value?.data?.let {
                            saveData(it)
                            uploadPhotoFb(it)
                            sendFirebaseToken()
                        }
                    }
                }
            } else {
                // When the error is null, the shared LiveData keeps whatever value it already
                // held.
                it.error?.let { error ->
                    loginFacebookResource.value = Resource.error(error)
                }
                loginFacebookResource
            }
        }
        return client!!
    }

    /**
     * Does nothing for a null client.
     */
    private fun uploadPhotoFb(data: Client?) {
        data?.let {
            val target = object : Target {
                override fun onBitmapLoaded(
                    bitmap: Bitmap?,
                    from: Picasso.LoadedFrom?
                ) {
                    // Both callbacks release the static reference so the target can be collected
                    // once Picasso is done with it.
                    avatarTarget = null
                    bitmap?.let {
                        bitmapToFile(it)?.let { file ->
                            sendFile(file, data.name!!)
                        }
                    }
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    avatarTarget = null
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                }
            }
            avatarTarget = target
            Picasso.get().load(it.avatar)
                .resize(100, 100)
                .into(target)
        }
    }

    /**
     * Returns null when compress reports failure or writing throws; the file created by
     * createImageFile is returned only after a full write.
     */
    private fun bitmapToFile(bitmap: Bitmap): File? {
        val file = UtilsFunction.createImageFile(getApplication())
        runCatching {
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return null
                out.flush()
                out.close()
            }
        }.onFailure {
            return null
        }

        return file
    }

    private fun sendFile(file: File, name: String) {
        // Reads the client saveData stored, so company accounts upload as "logo" and all others as
        // "avatar".
        val optionFile = if (FenrolixApplication.client?.isCompany == true) "logo" else "avatar"
        val fileBody = RequestBody.create(MediaType.parse("image/*"), file)
        val filePart = MultipartBody.Part.createFormData(optionFile, file.name, fileBody)
        // The client's name goes along as a plain-text part with the image.
        val nameRequest = RequestBody.create(MediaType.parse("text/plain"), name)
        UserRepository().updateProfile(nameRequest, filePart)
    }

    companion object {
        /**
         * Picasso keeps only a weak reference to its target, and a successful log-in finishes the
         * screen that made this model, so the avatar target is held here until it is called back.
         */
        private var avatarTarget: Target? = null
    }
}
