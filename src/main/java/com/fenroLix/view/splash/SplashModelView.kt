/*
 * Decides which screen the splash step opens next. navegateNextView chains the configuration load
 * into a login check. The configuration LiveData first tags its extras and stores the result in
 * FenrolixApplication. A successful load then leads to a version check and, when a token is saved,
 * a server token check whose outcome picks a screen class. checkLogin reads the shared
 * FenrolixApplication fields written by the mapping step, so that step must have run before it.
 */
package com.fenroLix.view.splash

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.ConfigurationRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.NotificationFirebase
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.TYPE
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.AppUpdateActivity
import com.fenroLix.view.LoadingActivity
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity

class SplashModelView : ViewModel(), LifecycleObserver{

    private var repository : ConfigurationRepository = ConfigurationRepository()


    private var configurationApp:LiveData<Resource<ConfigurationApp>> ?= null

    /**
     * The repository load starts only on the first call, with an empty string and two nulls. The
     * map then marks taxiLanguages entries as LANGUAGE and extras entries as OPTION, publishes the
     * data globally and passes the resource through unchanged.
     */
    private fun getConfiguration(): LiveData<Resource<ConfigurationApp>> {
        if (configurationApp==null){
            configurationApp = MutableLiveData()
            configurationApp = repository.loadConfiguration("",null,null)
        }
        configurationApp = Transformations.map(configurationApp!!) {
            if (it.data?.taxiLanguages !=null)
                for (l:Extra in it.data!!.taxiLanguages ) {
                    l.typeOfExtra = TYPE.LANGUAGE
                }
            if (it.data?.extras !=null)
                for (l:Extra in it.data!!.extras ) {
                    l.typeOfExtra = TYPE.OPTION
                }
            FenrolixApplication.configurationApp = it.data
            it
        }
        return configurationApp!!
    }


    /**
     * Any status other than SUCCESS, such as loading or error, emits LoadingActivity. Only SUCCESS
     * moves on to checkLogin, and by then the map in getConfiguration has already set
     * FenrolixApplication.configurationApp.
     */
    fun navegateNextView():LiveData<Class<*>>{
        return Transformations.switchMap(getConfiguration()) { resource ->
            if (resource.status == Resource.Status.SUCCESS) {
                checkLogin()
            }else MutableLiveData<Class<*>>().apply {
                value = LoadingActivity::class.java
            }

        }

    }

    private fun checkLogin(): LiveData<Class<*>> {
        // A null minVersion skips the version gate entirely, so the app continues even without a
        // configured minimum.
        val minVersion = FenrolixApplication.configurationApp?.minVersion
        if (minVersion!=null) {
            if (!UtilsFunction.checkIsSupportedVersion(minVersion)) {
                return MutableLiveData<Class<*>>().apply {
                    value = AppUpdateActivity::class.java
                }
            }
        }
        // With no saved token the result is LoadingActivity, not LoginActivity, and no server call
        // is made.
        return if (!TextUtils.isEmpty(prefs.token)){

            // A successful check with a client goes to MainActivity, or to AppRenewPolicyActivity
            // when renewPrivacy is true. A failure or missing client goes to LoginActivity and
            // clears the saved token, so the next start takes the empty-token branch.
            Transformations.switchMap(repository.checkToken()) { resourceClient ->
                val liveData = MutableLiveData<Class<*>>()
                if (resourceClient.status == Resource.Status.SUCCESS&&resourceClient.data != null&&!resourceClient.data!!.renewPrivacy){
                    saveData(resourceClient.data!!)
                    liveData.value = MainActivity::class.java
                }else if (resourceClient.status == Resource.Status.SUCCESS&&resourceClient.data != null&&resourceClient.data!!.renewPrivacy){
                    saveData(resourceClient.data!!)
                    liveData.value = AppRenewPolicyActivity::class.java
                }else{
                    liveData.value = LoginActivity::class.java
                    prefs.token = ""
                }
                liveData
            }

        }else MutableLiveData<Class<*>>().apply {
            value = LoadingActivity::class.java
        }
    }

    /**
     * Runs for both successful token outcomes, before the screen class is emitted. It marks the
     * client selected, stores it in prefs and in the application, and hands its auth_token to the
     * HTTP interceptor setup.
     */
    private fun saveData(client: Client){
        client.selected = true
        prefs.client = client
        FenrolixApplication.client = client
        ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
        UtilsFunction.validateClients(client)
    }

    /**
     * A null bundle, or one without "id", leaves FenrolixApplication.notification untouched. The
     * action is copied only when present, converted to a string.
     */
    fun setExtras(extras: Bundle?) {
        if (extras?.get("id") != null) {
            val notificationFirebaseClient = NotificationFirebase()
            notificationFirebaseClient.idService = extras.get("id").toString()
            if (extras.get("action") != null) {
                notificationFirebaseClient.action = extras.get("action").toString()
            }
            FenrolixApplication.notification = notificationFirebaseClient
        }
    }
}
