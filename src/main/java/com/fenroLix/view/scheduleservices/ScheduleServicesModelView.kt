/*
 * Forwards the scheduled-services screen's list and cancel requests to ServiceRepository and
 * builds signed route requests for MapsRepository. Each call returns the repository's LiveData, so
 * the caller observes it directly. mediator and selectedScheduled are public holders that other
 * code can read or set.
 */
package com.fenroLix.view.scheduleservices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.MapsRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.UrlSigner

class ScheduleServicesModelView : ViewModel(){
    var mediator: MediatorLiveData<ArrayList<Service>> = MediatorLiveData()
    var selectedScheduled:MutableLiveData<Service> = MutableLiveData()
    private val mapsRepository = MapsRepository()
    private val servicesRepository = ServiceRepository()

    fun getScheduleServices():LiveData<Resource<ArrayList<Service>>>{
        return servicesRepository.getScheduleServices()
    }

    fun deleteService(id:String):LiveData<Resource<ServiceCacelated>>{
        return servicesRepository.cancelService(id, "")
    }

    fun getRoute(service:Service):LiveData<Resource<DirectionsResponse>>{
        // Each point becomes "latitude,longitude" by concatenation; latitude 4.6 and longitude
        // -74.1 give "4.6,-74.1".
        val origin:String = service.address?.latitude.toString() + "," + service.address?.longitude.toString()
        val destination:String = service.destination?.latitude.toString() + "," + service.destination?.longitude.toString()
        val urlToSign = MapsUtils.getUrlToSing(origin, destination)
        // The URL built from both points is signed, and origin, destination and signed URL go to
        // the repository together.
        val signedUrl = UrlSigner().signRequest(urlToSign)
        return mapsRepository.getRoute(origin, destination, signedUrl)
    }

}
