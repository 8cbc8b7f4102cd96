/*
 * Reads service history, scheduled services, status, detail, positions and the payment methods for
 * a service, sends support reports and cancels services. Every method enqueues one call on
 * apiService and returns a new LiveData at once; onResponse or onFailure then sets a single
 * Resource on it. A 2xx with a body is success; any other response becomes an error with
 * ErrorUtils' message and the HTTP code, and a transport or conversion failure becomes an error
 * with code 500. A null apiService means no request and no value.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.TicketResponse
import com.fenroLix.datamodel.maps.PositionsResponse
import com.fenroLix.utils.Constant
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceRepository {
    /**
     * One page of Constant.LIMIT_NUMBER_PAGINATION services starting at offset.
     */
    fun getServicesHistory(offset: String): LiveData<Resource<ArrayList<Service>>> {
        val data = MutableLiveData<Resource<ArrayList<Service>>>()
        // Page size comes from Constant and offset from the caller, passed as a string; e.g. with
        // a size of 10 the third page uses offset "20".
        ApiServiceConexion.apiService?.seviceList(Constant.LIMIT_NUMBER_PAGINATION, offset)?.enqueue(object : Callback<ArrayList<Service>> {
            override fun onResponse(call: Call<ArrayList<Service>>, response: Response<ArrayList<Service>>) {
                if (response.isSuccessful && response.body() != null) {
                    // An empty list is still a body, so an empty page is a success, not an error.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Service>>, t: Throwable) {
                // t.message may be null; toString() then yields "null", used only when no
                // application context exists.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Payment methods for one service, looked up by its id, unlike PaymentsRepository, which
     * queries by agrupation and position.
     */
    fun getPaymentsAvailable(idService: String): LiveData<Resource<PaymentsAvailable>> {
        val data = MutableLiveData<Resource<PaymentsAvailable>>()
        ApiServiceConexion.apiService?.getPaymentsAvailable(idService)?.enqueue(object : Callback<PaymentsAvailable> {
            override fun onResponse(call: Call<PaymentsAvailable>, response: Response<PaymentsAvailable>) {
                if (response.isSuccessful && response.body() != null) {
                    // setValue is main-thread only; this relies on Retrofit delivering callbacks
                    // on the main thread, its Android default.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailable>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Each call is a single request; repeated status checks mean calling this again, and each call
     * gets its own LiveData.
     */
    fun getServiceStatus(id: String): LiveData<Resource<Service>> {
        val data = MutableLiveData<Resource<Service>>()
        // The id is not checked; a blank one still sends a request.
        ApiServiceConexion.apiService?.serviceStatus(id)?.enqueue(object : Callback<Service> {
            override fun onResponse(call: Call<Service>, response: Response<Service>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * The reply type is PositionsResponse from the maps package; the id is passed as given.
     */
    fun getPositions(id: String): LiveData<Resource<PositionsResponse>> {
        val data = MutableLiveData<Resource<PositionsResponse>>()
        ApiServiceConexion.apiService?.getPositions(id)?.enqueue(object : Callback<PositionsResponse> {
            override fun onResponse(call: Call<PositionsResponse>, response: Response<PositionsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    // A 2xx with a body is success even if it holds no positions.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PositionsResponse>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Same id as getServiceStatus, but a different endpoint and the reply type ServiceDetail.
     */
    fun getServiceStatusDetail(id: String): LiveData<Resource<ServiceDetail>> {
        val data = MutableLiveData<Resource<ServiceDetail>>()
        ApiServiceConexion.apiService?.serviceDetail(id)?.enqueue(object : Callback<ServiceDetail> {
            override fun onResponse(call: Call<ServiceDetail>, response: Response<ServiceDetail>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // Errors keep the server's status and its parsed message, e.g. 403 with
                    // {"error":"Forbidden"} gives "Forbidden" and 403.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ServiceDetail>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Null parts (service id, promo id, files) are left out of the request.
     */
    fun sendReport(subject: RequestBody, content: RequestBody, idService: RequestBody?, idPromo: RequestBody?, files: Array<out MultipartBody.Part?>?): LiveData<Resource<TicketResponse>> {
        val data = MutableLiveData<Resource<TicketResponse>>()
        // The out projection on files lets callers pass an Array<Part> without the copy postPromo
        // and updatePromo make.
        ApiServiceConexion.apiService?.sendReport(subject, content, idService, idPromo, files)?.enqueue(object : Callback<TicketResponse> {
            override fun onResponse(call: Call<TicketResponse>, response: Response<TicketResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            // Attachments make this body large; a connection lost while uploading also lands here
            // with code 500.
            override fun onFailure(call: Call<TicketResponse>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        // The ticket result arrives later on this LiveData as a TicketResponse.
        return data
    }

    /**
     * No limit or offset is sent, unlike getServicesHistory.
     */
    fun getScheduleServices(): LiveData<Resource<ArrayList<Service>>> {
        val data = MutableLiveData<Resource<ArrayList<Service>>>()
        ApiServiceConexion.apiService?.scheduleServices()?.enqueue(object : Callback<ArrayList<Service>> {
            override fun onResponse(call: Call<ArrayList<Service>>, response: Response<ArrayList<Service>>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Service>>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        // Returned before the request ends; observers get the value later.
        return data
    }

    fun cancelService(id: String, reason: String): LiveData<Resource<ServiceCacelated>> {
        val data = MutableLiveData<Resource<ServiceCacelated>>()
        // reason travels as a plain string argument; an empty reason is not checked here.
        ApiServiceConexion.apiService?.cancelService(id, reason)?.enqueue(object : Callback<ServiceCacelated> {
            override fun onResponse(call: Call<ServiceCacelated>, response: Response<ServiceCacelated>) {
                if (response.isSuccessful && response.body() != null) {
                    // The cancellation result arrives as ServiceCacelated; a 204 reply, having no
                    // body, reports "error" with code 204.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ServiceCacelated>, t: Throwable) {
                // On a failure the client cannot know whether the server cancelled the service;
                // only code 500 and the connection message are reported.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
