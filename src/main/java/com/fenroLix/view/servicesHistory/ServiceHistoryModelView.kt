/*
 * Holds the state of the service history screen and forwards data requests to ServiceRepository
 * and RatingRepository, returning their LiveData as is. Launch extras fill idExtraPayService and
 * isPayNow, which decide whether the host opens straight on a service's detail. selectedService
 * carries the service picked in the list to the detail screen, and updateService refreshes it from
 * the server. isUpdateInfo is a flag written by update and read through isUpdateInfo().
 */
package com.fenroLix.view.servicesHistory

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.maps.PositionsResponse

class ServiceHistoryModelView : ViewModel() {

    private val serviceRepository = ServiceRepository()
    var selectedService = MutableLiveData<Service>()
    private val isUpdateInfo = MutableLiveData<Boolean>()
    var idExtraPayService: String? = null
    var isPayNow: Boolean = false

    var isPayProcess: Boolean = false
    var service: Service? = null

    fun getServiceList(offset: String): LiveData<Resource<ArrayList<Service>>> {
        return serviceRepository.getServicesHistory(offset)
    }

    fun getPaymentAvailable(idService: String): LiveData<Resource<PaymentsAvailable>> {
        return serviceRepository.getPaymentsAvailable(idService)
    }

    /**
     * Example: extras id=42 and action "pay" give idExtraPayService "42" and isPayNow true. An id
     * with any other action leaves isPayNow unchanged, and extras without an id change nothing.
     */
    fun setExtras(extras: Bundle?) {
        if (extras?.get("id") != null) {
            idExtraPayService = extras.get("id").toString()
            val action = extras.get("action")
            if (action == "pay") {
                isPayNow = true
            }
        }

    }

    /**
     * With an id from the extras, this returns the repository's status request. Without one, it
     * returns a LiveData that already holds Resource.empty().
     */
    fun isShowDetailService(): LiveData<Resource<Service>> {
        val liveData = MutableLiveData<Resource<Service>>()
        idExtraPayService?.let {
            return serviceRepository.getServiceStatus(it)
        } ?: run {
            liveData.value = Resource.empty()
        }
        return liveData
    }

    fun getPositions(idService: String): LiveData<Resource<PositionsResponse>> {
        return serviceRepository.getPositions(idService)
    }

    /**
     * A new RatingRepository is created for every call.
     */
    fun sendRating(rate: Int, service: Service): LiveData<Resource<Message>> {
        return RatingRepository().setRating(service, rate)
    }
    fun updateService(): LiveData<Resource<Service>> {
        // Needs a selected service with a non-null id, or the !! throws NullPointerException. Each
        // result with data is written back into selectedService, so observers of the selection see
        // the refreshed copy. Transformations.map runs only while the result is observed.
        return Transformations.map(serviceRepository.getServiceStatus(selectedService.value?.id!!)) {
            if (it?.data != null) {
                selectedService.value = it.data
            }
            it
        }
    }
    fun setSelectedService(service: Service) {
        selectedService.value = service
    }

    fun isUpdateInfo(): LiveData<Boolean> {
        return isUpdateInfo
    }

    fun update(isUpdate: Boolean) {
        isUpdateInfo.value = isUpdate
    }

    fun getServiceDetail(id: String): LiveData<Resource<ServiceDetail>> {
        return serviceRepository.getServiceStatusDetail(id)
    }


}
