/*
 * Holds the order being built and the services already running, and turns each server call into
 * LiveData that the fragments observe. Most loads go through request, which wraps a Retrofit call
 * in a Resource, and through load, which feeds that result into a MediatorLiveData so that only
 * the newest request for a target lands. Choosing an agrupation drives the rest: setAgrupation
 * refreshes nearest taxis, fare and payment options from the order's origin and destination.
 * orderService and cancelService update serviceInProcess themselves once the server answers, so
 * callers observe the returned LiveData only for feedback.
 */
package com.fenroLix.view.main

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.AgrupationsRepository
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.Fare
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.NearestTaxi
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.Taxi
import com.fenroLix.utils.Constant
import com.fenroLix.utils.UtilsFunction
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * State of the main screen shared by its fragments: the service being ordered (serviceApplication),
 * the chosen agrupation, fare and taxi, and the services in process.
 */
class MainModelView : ViewModel() {
    private val serviceRepository = ServiceRepository()

    val serviceInProcess = MediatorLiveData<Resource<Service>>()
    val serviceInProcessList = MediatorLiveData<Resource<List<Service>>>()
    val fare = MediatorLiveData<Resource<FareResponse>>()
    val messageToDriver = MutableLiveData<String>()
    /**
     * A plain list rather than LiveData, so readers must read it again after setAgrupation refills
     * it.
     */
    val extrasToShow = ArrayList<Extra>()
    var selectedAgrupation: Agrupation? = null
    val agrupations = MediatorLiveData<Resource<ArrayList<Agrupation>>>()
    val nearestTaxis = MediatorLiveData<Resource<NearestTaxi>>()
    var serviceApplication = ServiceApplication()
    val taxi = MutableLiveData<Taxi?>()
    val paymentsAvailablesForCustomer = MediatorLiveData<Resource<PaymentsAvailableForCustomer>>()
    /**
     * Each read calls getPaymentsAvailable again with the current service's id, or "" when no
     * service is followed.
     */
    val paymentAvailable: LiveData<Resource<PaymentsAvailable>>
        get() = serviceRepository.getPaymentsAvailable(serviceInProcess.value?.data?.id ?: "")
    var lastUnreadCount = 0

    /** The request each target waits on: only the latest one's answer counts. */
    private val loading = HashMap<MediatorLiveData<*>, LiveData<*>>()

    /** Copies source's first value into target, unless a later load of target has started. */
    private fun <T> MediatorLiveData<T>.load(source: LiveData<T>) {
        // put returns the source of the previous load of this target, and dropping it means a slow
        // earlier reply is ignored. For example, if loadFare runs twice and the first answer
        // arrives last, that answer never reaches fare.
        loading.put(this, source)?.let { removeSource(it) }
        addSource(source) {
            // Detaching before copying means only the source's first value is taken, even if it
            // emits again later.
            removeSource(source)
            value = it
        }
    }

    /** Sends call and gives its reply as a Resource (body on 2xx, the server's error otherwise). */
    private fun <T> request(call: Call<T>?): LiveData<Resource<T>> {
        // When call is null nothing is sent, and the returned LiveData never gets a value.
        val data = MutableLiveData<Resource<T>>()
        call?.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A 2xx with an empty body also counts as an error, with the message taken from
                // ErrorUtils.
                data.value = if (response.isSuccessful && response.body() != null) Resource.success(response.body())
                else Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network failures carry code 500 and the localized connection message, or the
                // throwable's text when there is no application context.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    fun loadServiceInProcess() {
        // Refreshing the single service also refreshes the list, so both show the same server
        // state.
        serviceInProcess.load(request(ApiServiceConexion.apiService?.seviceInProgress()))
        loadServiceInProcessList()
    }

    fun loadServiceInProcessList() {
        serviceInProcessList.load(request(ApiServiceConexion.apiService?.serviceInProcessList()))
    }

    /** Follows another service of the list. */
    fun selectService(service: Service) {
        // The chosen service shows at once, then its status from the server replaces it; going
        // through load also cancels any pending loadServiceInProcess.
        serviceInProcess.value = Resource.success(service)
        service.id?.let { serviceInProcess.load(serviceRepository.getServiceStatus(it)) }
    }

    fun loadAgrupations(latitude: Double, longitude: Double) {
        agrupations.load(AgrupationsRepository().agrupations(latitude, longitude, null, UtilsFunction.getAgrupationID(), false))
    }

    fun loadAgrupation(agrupationId: String): LiveData<Resource<Agrupation>> =
        request(ApiServiceConexion.apiService?.getAgrupation(agrupationId))

    /** The agrupation the order goes to; its extras (and the taxi languages it allows) become the options. */
    fun setAgrupation(agrupation: Agrupation?) {
        selectedAgrupation = agrupation
        // With no agrupation, the order falls back to UtilsFunction.getAgrupationID().
        serviceApplication.agrupationId = agrupation?.id ?: UtilsFunction.getAgrupationID()
        // The list is cleared first so repeated calls don't pile up extras.
        extrasToShow.clear()
        agrupation?.extras?.let { extrasToShow.addAll(it) }
        if (agrupation?.showExtraLanguage == true)
            FenrolixApplication.configurationApp?.taxiLanguages?.let { extrasToShow.addAll(it) }
        // Taxis, fare and payments all depend on the agrupation id just set, so each is reloaded
        // here.
        loadTaxisNearest()
        loadFare()
        loadPaymentsForCustomer()
    }

    private fun originLatLng(): Pair<String, String>? {
        val origin = serviceApplication.originDirection ?: return null
        // Null when the origin or either coordinate is missing; coordinates stay strings as the
        // order holds them.
        return Pair(origin.latitude ?: return null, origin.longitude ?: return null)
    }

    /** The agrupation's taxis near the origin; none when they can't be asked for. */
    fun loadTaxisNearest() {
        val origin = originLatLng()
        val agrupation = selectedAgrupation
        if (origin == null || agrupation == null || !agrupation.showNearTaxisCustomer) {
            // An empty Resource still goes through load, so it supersedes any pending request and
            // an older taxi list can't arrive afterwards.
            nearestTaxis.load(MutableLiveData(Resource.empty()))
            return
        }
        nearestTaxis.load(request(ApiServiceConexion.apiService?.getTaxiNearest(agrupation.id ?: "", origin.first, origin.second)))
    }

    /** The fare needs both points. */
    fun loadFare() {
        // Returns without touching fare, so the previous fare stays shown until both points exist.
        val origin = originLatLng() ?: return
        val destination = serviceApplication.destination ?: return
        fare.load(request(ApiServiceConexion.apiService?.getFare(origin.first.toDouble(), origin.second.toDouble(),
            destination.latitude, destination.longitude, serviceApplication.agrupationId)))
    }

    fun loadPaymentsForCustomer() {
        val origin = originLatLng()
        // Without an origin the coordinates are sent as empty strings.
        paymentsAvailablesForCustomer.load(PaymentsRepository().getPaymentsForCustomer(serviceApplication.agrupationId,
            origin?.first ?: "", origin?.second ?: "", false))
    }

    /** True when a favourite (GET /favorites) lies within MAXIMUM_METERS_TO_BE_FAVORITE of the origin. */
    fun isOriginFavorite(): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        // With no origin the LiveData never gets a value.
        val origin = originLatLng() ?: return result
        viewModelScope.launch {
            // A failed or empty fetch leaves favorites null, which gives false below.
            val favorites = runCatching { FavoriteRepository().getFavorites()?.body() }.getOrNull()
            // distanceBetween writes the distance into meters[0]; one array is reused for every
            // favourite.
            val meters = FloatArray(1)
            result.value = favorites?.any { favorite ->
                val address = favorite.address ?: return@any false
                Location.distanceBetween(origin.first.toDouble(), origin.second.toDouble(),
                    address.latitude?.toDoubleOrNull() ?: return@any false, address.longitude?.toDoubleOrNull() ?: return@any false, meters)
                meters[0] <= Constant.MAXIMUM_METERS_TO_BE_FAVORITE
            } ?: false
        }
        return result
    }

    /** POST /favorites: the origin under alias. */
    fun createFavorite(alias: String): LiveData<Resource<Message>> {
        val favorito = JsonObject()
        favorito.addProperty("alias", alias)
        favorito.add("address", Gson().toJsonTree(serviceApplication.originDirection))
        // The body is {"favorito": {"alias": alias, "address": origin as JSON}}.
        return FavoriteRepository().createFavorite(JsonObject().apply { add("favorito", favorito) }.toString())
    }

    fun setFare(fare: Fare?) {
        serviceApplication.fare = fare
    }

    fun getStringFare(fare: Fare, tip: Float): String = UtilsFunction.getFareString(fare, tip, FenrolixApplication.context)

    fun setMessage(message: String) {
        messageToDriver.value = message
        // The text is kept twice: once for the screen and once in the order's origin; with no
        // origin, only the screen gets it.
        serviceApplication.originDirection?.extraData = message
    }

    fun setTaxiSelected(taxi: Taxi?) {
        this.taxi.value = taxi
        // Picking a taxi does not set the preferred permalink; only confirmTaxi does, while
        // clearing the taxi unsets it at once.
        if (taxi == null) serviceApplication.preferredTaxiPermalink = null
    }

    fun confirmTaxi() {
        // The taxi's license is what is sent as the preferred permalink.
        serviceApplication.preferredTaxiPermalink = taxi.value?.license
    }

    /** Month is 0-based (Calendar.MONTH). */
    fun scheduleSerice(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        // Seconds are forced to 0, and month 11 means December because of the 0-based rule.
        calendar.set(year, month, day, hour, minute, 0)
        serviceApplication.dateService = UtilsFunction.parseDateToString(calendar)
    }

    /** POST /services with the order as filled; the new service becomes the one followed. */
    fun orderService(): LiveData<Resource<Service>> {
        val result = request(ApiServiceConexion.apiService?.createService(serviceApplication))
        // Uses addSource directly rather than load, so pending loads of serviceInProcess are not
        // cancelled; on error serviceInProcess keeps its value.
        serviceInProcess.addSource(result) {
            serviceInProcess.removeSource(result)
            if (it.status == Resource.Status.SUCCESS) {
                serviceInProcess.value = it
                loadServiceInProcessList()
            }
        }
        return result
    }

    /** A fresh order keeping the chosen agrupation and origin (without the last message to the driver). */
    fun newServiceApplication() {
        val origin = serviceApplication.originDirection
        serviceApplication = ServiceApplication()
        // copy clears only extraData, so the message to the previous driver is not carried over.
        serviceApplication.originDirection = origin?.copy(extraData = null)
        messageToDriver.value = ""
        taxi.value = null
        // Reapplies the agrupation id to the fresh order and reloads taxis, fare and payments for
        // it.
        setAgrupation(selectedAgrupation)
    }

    fun cancelService(reason: Extra): LiveData<Resource<ServiceCacelated>> {
        // With no service followed, the id sent is "".
        val result = serviceRepository.cancelService(serviceInProcess.value?.data?.id ?: "", reason.key)
        serviceInProcess.addSource(result) {
            serviceInProcess.removeSource(result)
            // Success or error, the services in process are reloaded, so the screen shows what the
            // server holds.
            loadServiceInProcess()
        }
        return result
    }

    /**
     * Rates whatever service is followed now, which may be null.
     */
    fun sendRating(rate: Int): LiveData<Resource<Message>> = RatingRepository().setRating(serviceInProcess.value?.data, rate)
}
