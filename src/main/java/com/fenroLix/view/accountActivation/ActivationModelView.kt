/*
 * Backs the activation screen: it forwards confirmation and resend requests to
 * ConfirmationRepository and picks a card payment method from PaymentsRepository. A successful
 * confirmation is saved through saveData, which stores the client in preferences, copies it to the
 * application and installs its auth token for HTTP calls. Each call returns LiveData from a new
 * repository call, and the stored fields keep only the latest one.
 */
package com.fenroLix.view.accountActivation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.ConfirmationRepository
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.managers.PreferencesManager
import com.fenroLix.utils.UtilsFunction

class  ActivationModelView(application: Application) : AndroidViewModel(application), LifecycleObserver{

    /**
     * Both hold the most recent repository LiveData and are replaced on every call.
     */
    private var confirmation: LiveData<Resource<Client>>? = null
    private var resend: LiveData<Resource<ResponseModel>>? = null
    private val repository = ConfirmationRepository()



    fun confirmation(confirmationRequest: ConfirmationRequest): LiveData<Resource<Client>> {
        if (confirmation == null) {
            confirmation = MutableLiveData<Resource<Client>>()
        }
        val newConfirmation = repository.confirmation(confirmationRequest)
        confirmation = newConfirmation
        // The map runs saveData as a side effect whenever the source emits a successful result
        // with data, and only while the mapped LiveData is observed; the result itself passes
        // through unchanged.
        return Transformations.map(newConfirmation!!){result->
            if (result.status == Resource.Status.SUCCESS && result.data != null) {
                saveData(result.data)
            }
            result
        }
    }

    fun addCreditCard(): LiveData<Payment?> {
        val paymentsRepository = PaymentsRepository()
        // switchMap gives the observer a new LiveData for each payments result.
        return Transformations.switchMap(paymentsRepository.getPaymentsAvailable(UtilsFunction.getPermalink(),"","")) { result ->
            val payment = MutableLiveData<Payment?>()
            if (result?.status == Resource.Status.SUCCESS && result.data != null) {
                if (!result.data.payments.isEmpty()) {//if have any payment, it shows the dialog
                    // The first payment whose className is redsys or ecollect wins. For example,
                    // with [cash, ecollect, redsys], cash sets null, then ecollect is chosen and
                    // the loop stops. If nothing matches, the value stays null.
                    for (item in result.data.payments) {
                        if (item.className == "redsys" || item.className == "ecollect") {
                            payment.value = item
                            break
                        } else {
                            payment.value = null
                        }
                    }
                }else {
                    payment.value = null
                }
            } else {
                payment.value = null
            }
            payment
        }
    }

    private fun saveData(data: Client?){
        if (data != null) {
            data.selected = true
            val manager = PreferencesManager(getApplication<Application>())
            // Saved to preferences first, then the application-wide client is read back from the
            // manager, then the auth token goes to the HTTP interceptor so later API calls carry
            // it.
            manager.client = data
            FenrolixApplication.client = manager.client
            ApiServiceConexion.setTokenInteceptorToHttp(data.auth_token)
            UtilsFunction.validateClients(data)
        }
    }

    fun reSendCode(confirmationRequest: ConfirmationRequest): LiveData<Resource<ResponseModel>> {

        if (resend == null) {
            resend = MutableLiveData<Resource<ResponseModel>>()
        }
        // The repository's LiveData is returned as is; unlike confirmation, nothing is saved here.
        resend = repository.reSendCode(confirmationRequest)
        return resend as LiveData<Resource<ResponseModel>>
    }
}
