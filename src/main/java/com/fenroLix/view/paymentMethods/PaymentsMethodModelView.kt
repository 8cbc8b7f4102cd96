/*
 * Loads and edits a customer's payment methods through PaymentsRepository, keyed by an identifier
 * and a latitude/longitude pair. The position lives in lastLocation. initExtras takes it from a
 * service application's origin, and initLocation takes it from the device only when no service
 * application is set, so initExtras must run first for that origin to win. getPaymentsAvailables
 * queries again whenever lastLocation changes, while the add, set-default, delete and to-add calls
 * read its current value once, at call time.
 */
package com.fenroLix.view.paymentMethods

import android.location.Location
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.utils.UtilsFunction
import com.google.android.gms.maps.model.LatLng

class PaymentsMethodModelView : ViewModel() {

    val paymentRepository: PaymentsRepository = PaymentsRepository()
    /**
     * Empty until initExtras or initLocation assigns it; until then the one-shot calls below send
     * the text "null" for both coordinates, because toString on a null Double yields it.
     */
    private val lastLocation = MutableLiveData<LatLng>()
    private var serviceApplication: ServiceApplication? = null

    fun getPaymentsAvailables(): LiveData<Resource<PaymentsAvailableForCustomer>>{
        // switchMap emits nothing until lastLocation has a value, and each new position replaces
        // the previous repository LiveData, so only the latest query reaches observers.
        return Transformations.switchMap(lastLocation) {
            // The service application's agrupationId takes priority, with UtilsFunction.getPermalink()
            // as the fallback. The other repository calls below use the same choice.
            paymentRepository.getPaymentsForCustomer(if (serviceApplication?.agrupationId != null) serviceApplication!!.agrupationId else  UtilsFunction.getPermalink(),it?.latitude.toString(), it?.longitude.toString(), false)
        }
    }

    fun initLocation(location: Location?) {
        // Once a service application is set, it fixes the position and device fixes are ignored,
        // so a later GPS update will not move the query.
        if (location != null && serviceApplication == null) lastLocation.value = LatLng(location.latitude, location.longitude)
    }

    fun getPaymentsToAdd(): LiveData<Resource<PaymentsAvailable>>{
        return paymentRepository.getPaymentsAvailable(if (serviceApplication?.agrupationId != null) serviceApplication!!.agrupationId else  UtilsFunction.getPermalink(), lastLocation.value?.latitude.toString(), lastLocation.value?.longitude.toString())
    }

    fun setMethodPaymentDefault(selected: Payment): LiveData<Resource<PaymentsAvailableForCustomer>>{
        return paymentRepository.setDefaultPaymentMethod(selected, if (serviceApplication?.agrupationId != null) serviceApplication!!.agrupationId else  UtilsFunction.getPermalink(), lastLocation.value?.latitude.toString(), lastLocation.value?.longitude.toString())
    }

    fun deleteMethodPaymentDefault(selected: Payment): LiveData<Resource<PaymentsAvailableForCustomer>>{
        return paymentRepository.deleteDefaultPaymentMethod(selected, if (serviceApplication?.agrupationId != null) serviceApplication!!.agrupationId else  UtilsFunction.getPermalink(), lastLocation.value?.latitude.toString(), lastLocation.value?.longitude.toString())
    }

    fun addMethodPaymentDefault(selected: Payment): LiveData<Resource<PaymentsAvailableForCustomer>>{
        return paymentRepository.addPaymentMethod(selected, if (serviceApplication?.agrupationId != null) serviceApplication!!.agrupationId else  UtilsFunction.getPermalink(), lastLocation.value?.latitude.toString(), lastLocation.value?.longitude.toString(), null)
    }


    fun initExtras(extras: Bundle?) {
        if (extras != null) {
            serviceApplication = extras.getParcelable("service_application")
            if (serviceApplication?.originDirection?.latitude?.isNotEmpty() == true && serviceApplication?.originDirection != null){
                lastLocation.value =  LatLng(serviceApplication?.originDirection?.latitude!!.toDouble(), serviceApplication?.originDirection?.longitude!!.toDouble())
            }
        }
    }
}
