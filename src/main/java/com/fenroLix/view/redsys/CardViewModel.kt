/*
 * Runs a two-step card payment. initExtas must run first, loading the payment, tip and formatted
 * total from the launch extras. The first request parses its JSON payload into redsysModel as a
 * side effect. That request is either the gateway call with the payment url and tip, or the dummy
 * call with the payment id. A switchMap then builds a CreditCard from the typed fields plus that
 * model's xml and signature, posts its SOAP string to the model's url and passes the reply to
 * processResponseWS.
 */
package com.fenroLix.view.redsys

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.fenroLix.apijson.repository.RedsysRepository
import com.fenroLix.apijson.repository.RedsysWebServiceRepository
import com.fenroLix.datamodel.CreditCard
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.RedsysModel
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.google.gson.Gson

class CardViewModel : ViewModel() {
    /**
     * Written only by the map lambdas in sendToGateway and sendDummy, on a successful code-1
     * reply; otherwise it keeps its previous value.
     */
    var redsysModel: RedsysModel? = null
    val redsysRepository = RedsysRepository()
    var payment = MutableLiveData<Payment>()
    var isPayNow = false
    var totalFinal = MutableLiveData<String>()

    var tip: Float = 0f


    fun initExtas(extras: Bundle) {
        val total = extras.getParcelable<NumericAmount>("total_amount")
        val currency = extras.getString("service_currency")

        payment.value = extras.getParcelable("payment")

        tip = extras.getFloat("tip", 0.0f)

        // Without a total, totalFinal is never set and isPayNow stays false. Example: an amount
        // without tip of 20.0 and a tip of 2.5 give 22.5, formatted with the extra's currency.
        total?.run {
            totalFinal.value =
                UtilsFunction.getStringFormattedCurrency(currency, this.numericTtotalAmountWithoutTip + tip)
            isPayNow = true
        }
    }


    fun sendToGateway(): LiveData<Resource<NativePayment>> {
        // Throws if initExtas set no payment or the payment has no url.
        val url = payment.value?.url!!
        return Transformations.map(redsysRepository.sendToGateway(url, tip)) {
            // Only a successful reply with code 1 replaces redsysModel; the reply itself is passed
            // on unchanged, and this lambda runs only while the result is observed.
            if (it.status == Resource.Status.SUCCESS && it.data != null && it.data?.code == 1) {
                redsysModel = Gson().fromJson(it.data?.data, RedsysModel::class.java)
            }

            it
        }
    }

    fun sendDummy(idPayment: String): LiveData<Resource<NativePayment>> {
        return Transformations.map(redsysRepository.dummyRedsys(idPayment)) {
            if (it.status == Resource.Status.SUCCESS && it.data != null && it.data?.code == 1) {
                redsysModel = Gson().fromJson(it.data?.data, RedsysModel::class.java)
            }

            it
        }
    }

    fun saveCreditCardData(
        cardNumber: String,
        expiredDate: String,
        cvv: String
    ): LiveData<Resource<NativePayment>> {


        val webServiceRepository = RedsysWebServiceRepository()
        val result = MutableLiveData<Resource<NativePayment>>()
        // The dummy call's map fills redsysModel before this lambda runs, so the CreditCard gets
        // the fresh xml and signature; the payment must have an id.
        return Transformations.switchMap(sendDummy(payment.value?.id!!)) {
            val creditCard = CreditCard(
                cardNumber,
                expiredDate,
                cvv,
                redsysModel?.xml,
                redsysModel?.signature
            )
            if (it.status == Resource.Status.SUCCESS && redsysModel != null) {

                // A successful non-null web-service reply is turned into a NativePayment by
                // processResponseWS; any failure at either step becomes a 500 error.
                Transformations.switchMap(webServiceRepository.sendData(redsysModel?.url, creditCard.soapString)) {

                    if (it.status == Resource.Status.SUCCESS && it.data != null) {
                        redsysRepository.processResponseWS(it.data!!)
                    } else {
                        result.value = Resource.error(Error("Error", 500))
                        result
                    }

                }
            } else {
                result.value = Resource.error(Error("Error", 500))
                result
            }
        }


    }

    fun sendCreditCardData(
        cardNumber: String,
        expiredDate: String,
        cvv: String
    ): LiveData<Resource<NativePayment>> {

        val webServiceRepository = RedsysWebServiceRepository()
        val result = MutableLiveData<Resource<NativePayment>>()
        // Same flow as saveCreditCardData, but the first step is the gateway request with the
        // payment url and tip.
        return Transformations.switchMap(sendToGateway()) {
            val creditCard = CreditCard(
                cardNumber,
                expiredDate,
                cvv,
                redsysModel?.xml,
                redsysModel?.signature
            )
            if (it.status == Resource.Status.SUCCESS && redsysModel != null) {

                Transformations.switchMap(webServiceRepository.sendData(redsysModel?.url, creditCard.soapString)) {

                    if (it.status == Resource.Status.SUCCESS && it.data != null) {
                        redsysRepository.processResponseWS(it.data!!)
                    } else {
                        result.value = Resource.error(Error("Error", 500))
                        result
                    }

                }
            } else {
                result.value = Resource.error(Error("Error", 500))
                result
            }
        }


    }
}
