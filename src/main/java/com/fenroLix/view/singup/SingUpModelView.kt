/*
 * Backs a sign-up screen: it gathers the user's input into one RegistrationData and sends it
 * either through normal registration or through a Facebook login, depending on whether a Facebook
 * request has been built. Progress, success and error are published as LiveData. The coroutines
 * run in viewModelScope, so the LiveData writes happen on the main thread. Call order matters:
 * setFacebookClient must come before updateFacebookRequest so the profile fields are copied, and
 * updateFacebookRequest must come before signUp so the Facebook path is taken.
 */
package com.fenroLix.view.singup

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.LoginRepository
import com.fenroLix.apijson.repository.SingUpRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.parameters.LoginFacebookRequest
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import kotlinx.coroutines.launch

class SingUpModelView(application: Application) : AndroidViewModel(application) {


    private var repository:SingUpRepository = SingUpRepository()
    private var repositoryLogin:LoginRepository = LoginRepository()

    /**
     * Filled by setExtras and both update overloads, then sent unchanged by normalSignUp.
     */
    val registrationData:RegistrationData = RegistrationData()

    private val registerErrorM = MutableLiveData<Error>()
    val registerError : LiveData<Error> = registerErrorM

    private val showProgressM = MutableLiveData<Boolean>().apply {
        value = false
    }
    val showProgress: LiveData<Boolean> = showProgressM

    private val registerOkM = MutableLiveData<Boolean>().apply {
        value = false
    }
    val registerOk: LiveData<Boolean> = registerOkM

    /**
     * Null means normal sign-up. Once updateFacebookRequest has run, signUp always takes the
     * Facebook path.
     */
    private var loginFacebookRequest: LoginFacebookRequest? = null
    private var clienteFacebook: Client? = null

    private var availableMail: LiveData<Resource<ResponseModel>>? = null
    var mailClient: MutableLiveData<String> = MutableLiveData()

     fun setFacebookClient(client:Client) {
        clienteFacebook = client
    }

    /**
     * Missing keys become empty strings in registrationData, but mailClient receives the raw
     * email, which may be null.
     */
    fun setExtras(arguments : Bundle?){
        if(arguments!=null) {
            val email = arguments.getString("email")
            val phone = arguments.getString("phone")
            val countryCode = arguments.getString("country_code")
            registrationData.email = email ?: ""
            registrationData.phone = phone ?: ""
            registrationData.paisId = countryCode ?: ""
            mailClient.setValue(email)
        }
    }

    fun updatateRegistrationData(code:String){
        registrationData.promoCode = code
        // Reaches the Facebook request only if it already exists. updateFacebookRequest builds a
        // fresh request, so a code set before it is lost there.
        loginFacebookRequest?.taxi_license = code
    }

    fun updatateRegistrationData(isCompany: Boolean, name: String, password:String, repeatedPass:String) {
        registrationData.nombre = name
        registrationData.esEmpresa = isCompany
        registrationData.contrasena = password
        registrationData.contrasenaConfirmation = repeatedPass
        // The time-zone offset is read again on every call, not cached.
        registrationData.utcOffset = UtilsFunction.getTimeZone()
    }

    fun signUp(){
        // Progress is set before the coroutine starts. Both branches set it back to false when
        // their request ends, whether it succeeded or failed.
        showProgressM.value = true
        if(loginFacebookRequest==null)
           normalSignUp()
        else
            logginWithFacebook()
    }

    private fun normalSignUp(){
        viewModelScope.launch{
            val signupTask = repository.singUp(registrationData)

            if (signupTask.status == Resource.Status.SUCCESS) {
                registerOkM.value = true
            } else {
                registerErrorM.value = signupTask.error
            }

            showProgressM.value = false
        }
    }

    fun isAvailablePhone(phone: String): LiveData<Resource<ResponseModel>> {
        return repository.isPhoneAvailable(phone)
    }

    // Checks the phone first; the mail is only checked when the phone check didn't fail outright.
    fun isAvailableMailPhone(email: String, phone: String): LiveData<Resource<ResponseModel>> {
        val phoneTransform = repository.isPhoneAvailable(phone)
        if(availableMail==null)
            availableMail = MutableLiveData()
        // switchMap runs on every phone emission, so each emission, including a loading one,
        // starts a new mail request. For example, ERROR with null data emits only the error, while
        // ERROR that still carries data goes on to the mail check. Each call replaces
        // availableMail with a new chain.
        availableMail = Transformations.switchMap(phoneTransform) {
            phoneAvailable ->

            if(phoneAvailable.status == Resource.Status.ERROR && phoneAvailable.data == null){
                MutableLiveData<Resource<ResponseModel>>().apply {
                    value = Resource.error(phoneAvailable.error)
                }
            }
            else{
                repository.isMailAvailable(email)
            }
        }
        return availableMail!!
    }

    fun logginWithFacebook() {
        viewModelScope.launch{
            // signUp only gets here after updateFacebookRequest has set the request.
            val loginTask = repositoryLogin.loginFacebook(loginFacebookRequest!!)
            if (loginTask.status == Resource.Status.SUCCESS && loginTask.data != null) {
                saveData(loginTask.data!!)
                registerOkM.value = true
            } else {
                // The code falls back to 500 when the error or its code is missing.
                registerErrorM.value =  Error(loginTask.error?.message, loginTask.error?.code?:500)
            }
            showProgressM.value = false
        }
    }

    /**
     * Marks the client as selected, stores it in prefs and on the application, and installs its
     * auth token for later HTTP calls. The avatar comes from the Facebook profile, not from the
     * server response. Prefs store an empty string when there is none.
     */
    private fun saveData(data:Client){
        data.selected = true
        prefs.client = data
        prefs.avatarClient = clienteFacebook?.avatar ?: ""
        FenrolixApplication.client = data
        FenrolixApplication.client?.avatar = clienteFacebook?.avatar
        ApiServiceConexion.setTokenInteceptorToHttp(data.auth_token)
        UtilsFunction.validateClients(data)
    }

    fun updateFacebookRequest(country: String, phone: String){
        // A new request on each call, so earlier changes such as a taxi_license code are dropped.
        loginFacebookRequest = LoginFacebookRequest()
        loginFacebookRequest!!.agrupacion_id = UtilsFunction.getPermalink()
        if(clienteFacebook!=null) {
            loginFacebookRequest!!.fb_uid = clienteFacebook?.fbUid
            loginFacebookRequest!!.name = clienteFacebook?.name
            loginFacebookRequest!!.email = clienteFacebook?.email
        }
        loginFacebookRequest!!.country = country
        loginFacebookRequest!!.phone = phone
        loginFacebookRequest!!.utc_offset = UtilsFunction.getTimeZone()
    }
}
