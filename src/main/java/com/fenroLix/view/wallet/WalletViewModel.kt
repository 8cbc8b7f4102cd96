/*
 * Holds the state behind the wallet screen: the paged movement list of the selected agrupation,
 * its balance, help entries, recharge payments, transfers and promos. Movements come first from
 * the local cache in offset pages and, once the cache runs out, from the server by date; server
 * pages are merged into one shared list and also written into the cache. Setting
 * selectedAgrupation to a different id clears that list and starts the first load, and
 * getNewerMovement needs a non-empty list because it anchors on its first movement. Work runs on
 * the scope's coroutines or in enqueued Retrofit callbacks and reports through LiveData, with
 * failures shown as long toasts or as Resource errors.
 */
package com.fenroLix.view.wallet

import android.app.Application
import android.location.Location
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.AgrupationsRepository
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Balance
import com.fenroLix.datamodel.MetaType
import com.fenroLix.datamodel.Movement
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.UrlPayment
import com.fenroLix.datamodel.promo.Promo
import com.fenroLix.datamodel.promo.ResponsePromo
import com.fenroLix.datamodel.Error
import com.fenroLix.getDataBase
import com.fenroLix.utils.Constant
import com.fenroLix.utils.RechargePaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.Calendar
import kotlin.coroutines.CoroutineContext

class WalletViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Lower date bound for the server request in getNewerMovement, set there to one second after
     * the first movement in the list.
     */
    private var dateNewer: String? = null
    /**
     * Number of movements already read from the cache for the selected agrupation, used as the
     * cache offset. It is reset to 0 on an agrupation switch and grows by every cache page and
     * every stored server page.
     */
    private var offsetMovement: Int = 0

    /**
     * Read only by getRechargePayments, separately from selectedAgrupation.
     */
    var idAgrupation: String? = null

    // Switching to another agrupation resets the movement list and reloads it
    var selectedAgrupation: Agrupation? = null
        set(value) {
            // A null value is only stored and triggers no reload.
            if (value != null) {
                // The same id just replaces the stored object without a reload, so an updated copy
                // of the current agrupation keeps the loaded list and offset.
                if (value.id != field?.id) {
                    movementArray.clear()
                    offsetMovement = 0
                    // Server paging for the new agrupation starts again from the current time.
                    dateOlder = UtilsFunction.parseDateToString(Calendar.getInstance())
                    // Stored before the load starts because getOlderMovement reads
                    // selectedAgrupation to pick the account and the agrupation id.
                    field = value
                    getOlderMovement()
                }
            }
            field = value
        }

    /**
     * Parent of every coroutine launched through scope.
     */
    private val parentJob = Job()

    /**
     * Coroutines run on the Default dispatcher under one parent job, so LiveData updates in them
     * must use postValue. The movement loads run on the main thread instead, where the list is
     * cleared and shown, and read or write the cache on the IO dispatcher.
     */
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    private val scope = CoroutineScope(coroutineContext)

    /**
     * Local cache of movements; read page by page in getOlderMovement and written in
     * saveInDataBase.
     */
    private val movementRepository = getDataBase().walletMovementsrDao()

    /**
     * Always holds the movementArray instance itself, so each post hands observers the same list,
     * changed in place.
     */
    val liveDatamovementArray = MutableLiveData<ArrayList<Movement>>()
    /**
     * Treated as newest first: newer server pages go in at index 0, older ones at the end, and the
     * date bounds are read from the first and last entries.
     */
    val movementArray = arrayListOf<Movement>()
    val movementHelpArray = MutableLiveData<ArrayList<MetaType>>()
    val agrupationBalanceList = arrayListOf<Agrupation>()

    val payment= ArrayList<RechargePayment>()

    /**
     * Its type decides the recharge path in processRechargeMethod, and its url is the first
     * request in doRecharge.
     */
    var selectedPayment= MutableLiveData<RechargePayment>()


    /**
     * Source of relatedAgrupations; it stays empty until initLocation gets a non-null location.
     */
    private var lastLocation = MutableLiveData<LatLng>()
    /**
     * Set by processResponse once a tokenized recharge has gone through the gateway.
     */
    var paymentOk= MutableLiveData<Boolean>()
    /**
     * Posted by getBalance with the selected agrupation after its balance has been replaced.
     */
    var balanceUpdate = MutableLiveData<Agrupation>()


    private val agrupationsRepository = AgrupationsRepository()

    /**
     * Upper date bound for the server request of older movements; it starts at the current time
     * and moves to the oldest shown movement once the cache runs out.
     */
    private var dateOlder: String? = null

    init {
        dateOlder = UtilsFunction.parseDateToString(Calendar.getInstance())
        // Seeds the LiveData with the shared list so the load methods can read its value at once.
        // It uses setValue, so the model has to be built on the main thread.
        liveDatamovementArray.value = movementArray
    }



    /**
     * Uses setValue, so it must be called on the main thread; a null location changes nothing.
     */
    fun initLocation(location: Location?){
        location?.let {
            lastLocation.value = LatLng(it.latitude, it.longitude)
        }
    }

    /**
     * The getter builds a new switchMap on every access, so an observer has to keep the LiveData
     * it got. Each new location starts a fresh repository query, and the earlier source is
     * dropped.
     */
    val relatedAgrupations: LiveData<Resource<ArrayList<Agrupation>>>
        get() = Transformations.switchMap(lastLocation) { latLng ->
            agrupationsRepository.agrupations(
                latLng.latitude,
                latLng.longitude,
                null,
                UtilsFunction.getAgrupationID(),
                true
            )
        }

    // Reads the next page from the local cache; once it is exhausted, asks the server for older movements
    fun getOlderMovement(){
        scope.launch(Dispatchers.Main) {
            val agrupation = selectedAgrupation
            // Cache page for the agrupation's account, starting at offsetMovement; with no
            // agrupation the account id is 0.
            val movimientos = withContext(Dispatchers.IO) { movementRepository.getAllMovement(offsetMovement, agrupation?.accountId ?:0) }
            // A page read for an agrupation that is no longer selected is dropped.
            if (agrupation?.id != selectedAgrupation?.id) return@launch

            if (!movimientos.isNullOrEmpty()) {
                movementArray.addAll(ArrayList(movimientos))
                liveDatamovementArray.postValue(movementArray)
                // Example: the cache gives 20 rows at offset 0, so the next call reads from row
                // 20.
                offsetMovement += movimientos.size
            } else {

                // The cache is used up, so the rest comes from the server, older than the oldest
                // movement shown.
                val listAux = liveDatamovementArray.value

                if (!listAux.isNullOrEmpty()) {
                    // With an empty list, dateOlder keeps its value, which is the current time
                    // after an agrupation switch.
                    dateOlder = listAux.last().date
                }

                try {

                    val apiResponseObservable: Response<ArrayList<Movement>>? =
                        ApiServiceConexion.apiService?.getMovementsPage(
                            selectedAgrupation?.id!!,
                            null,
                            dateOlder
                        )

                    // Appends the server page after the cached ones, since it holds older
                    // movements.
                    procesNetworkResponse(apiResponseObservable, false, agrupation)

                } catch (error: Throwable) {
                    // Any exception in the request ends here, which shows a connection toast
                    // without changing the list.
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a server page to the shared list, prepending it for newer movements and appending it
     * for older ones, and stores it in the cache. It runs inside the caller's coroutine and writes
     * the cache on the IO dispatcher.
     */
    private suspend fun procesNetworkResponse(
        apiResponse: Response<ArrayList<Movement>>?,
        addBegeningPosition: Boolean,
        agrupation: Agrupation?
    ) {
        // A page that answers after another agrupation was selected is dropped.
        if (agrupation?.id != selectedAgrupation?.id) return
        if (apiResponse != null && apiResponse.isSuccessful && apiResponse.body() != null) {

            if (addBegeningPosition) {
                movementArray.addAll(0, apiResponse.body() ?: arrayListOf())
            } else {
                movementArray.addAll(apiResponse.body() ?: arrayListOf())

            }
            liveDatamovementArray.postValue(movementArray)

            // The rows saved below are part of the cache pages too, so the cache offset skips them.
            offsetMovement += apiResponse.body()?.size ?: 0
            // Example: 20 rows read from the cache and 10 older rows from the server make
            // offsetMovement 30.
            withContext(Dispatchers.IO) { saveInDataBase(apiResponse.body()) }

        } else {
            // The unchanged list is posted again so observers still get an update when the request
            // fails.
            liveDatamovementArray.postValue(movementArray)
            val errorMessage = ErrorUtils.validateError(
                apiResponse,
                "Error"
            )
            UtilsFunction.runOnUiThread {
                FenrolixApplication.context?.let {
                    it.longToast(errorMessage)
                }
            }
        }
    }

    /**
     * Asks the server for movements newer than the first one shown and puts them at the front of
     * the list. Nothing happens while the list is empty, since there is no date to start from.
     */
    fun getNewerMovement() {

        scope.launch(Dispatchers.Main) {

            val agrupation = selectedAgrupation
            val listAux = liveDatamovementArray.value
            if (listAux.isNullOrEmpty()) {
                return@launch
            }

            var movement = liveDatamovementArray.value!![0]
            // One second is added so the newest movement already shown is not returned again; a
            // movement with no date leaves both date bounds null.
            dateNewer = movement.date?.let { UtilsFunction.addSeconds(it, 1) }

            try {

                val apiResponseObservable: Response<ArrayList<Movement>>? =
                    ApiServiceConexion.apiService?.getMovementsPage(
                        selectedAgrupation?.id!!, dateNewer, null
                    )

                procesNetworkResponse(apiResponseObservable, true, agrupation)

            } catch (error: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                    }
                }
            }
        }

    }

    /**
     * Loads the help entries into movementHelpArray. A successful response is posted even if its
     * body is null.
     */
    fun getHelp() {
        scope.launch {
            try {
                val apiResponseObservable: Response<ArrayList<MetaType>>? =
                    ApiServiceConexion.apiService?.getInfoHelp()

                if (apiResponseObservable != null && apiResponseObservable.isSuccessful) {
                    movementHelpArray.postValue(apiResponseObservable.body())
                } else {
                    val errorMessage = ErrorUtils.validateError(
                        apiResponseObservable,
                        "Error"
                    )
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorMessage)
                        }
                    }
                }

            } catch (error: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                    }
                }
            }
        }
    }

    /**
     * Does nothing while no agrupation is selected or its id is empty.
     */
    fun getBalance() {

        val idAgruation = selectedAgrupation?.id

        if (!idAgruation.isNullOrEmpty()) {
            scope.launch {

                try {

                    val apiResponseObservable: Response<Balance>? =
                        ApiServiceConexion.apiService?.getBalance(
                            selectedAgrupation?.id!!
                        )

                    if (apiResponseObservable != null && apiResponseObservable.isSuccessful) {

                        // The balance is replaced on the selected agrupation object itself, and
                        // that same object is posted.
                        selectedAgrupation?.balance = apiResponseObservable.body()

                        balanceUpdate.postValue(selectedAgrupation)


                    } else {

                        val errorMessage = ErrorUtils.validateError(
                            apiResponseObservable, FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                        )

                        UtilsFunction.runOnUiThread {
                            FenrolixApplication.context?.let {
                                it.longToast(errorMessage)
                            }
                        }

                    }

                } catch (error: Throwable) {
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                        }
                    }
                }

            }
        }
    }


    /**
     * Each call returns a new LiveData. It never gets a value when idAgrupation is null or empty,
     * and gets null when the request fails, so observers can tell a failure from an empty list.
     */
    fun getRechargePayments(): MutableLiveData<ArrayList<RechargePayment>>{


        val paymentList = MutableLiveData<ArrayList<RechargePayment>>()

        if (!idAgrupation.isNullOrEmpty()) {
            scope.launch {

                try {
                    val apiResponseObservable: Response<ArrayList<RechargePayment>>? =
                        ApiServiceConexion.apiService?.getRechagePayments(
                            this@WalletViewModel.idAgrupation!!
                        )

                    if (apiResponseObservable != null && apiResponseObservable.isSuccessful) {
                        paymentList.postValue(apiResponseObservable.body())
                    } else {
                        paymentList.postValue(null)

                        val errorMessage = ErrorUtils.validateError(
                            apiResponseObservable, FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                        )

                        UtilsFunction.runOnUiThread {
                            FenrolixApplication.context?.let {
                                it.longToast(errorMessage)
                            }
                        }
                    }
                } catch (error: Throwable) {
                    paymentList.postValue(null)
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                        }
                    }
                }
            }
        }

        return paymentList
    }

    /**
     * Called on the IO dispatcher from procesNetworkResponse; a null page stores nothing.
     */
    private fun saveInDataBase(movements: ArrayList<Movement>?) {

        if (movements != null) {
            movementRepository.insertMovements(movements.toList())
        }
    }

    /**
     * Only the type "tokenized" goes through doRecharge. Any other type, and also no selected
     * payment, goes to RechargePaymentUtil with the application context.
     */
    fun processRechargeMethod(amount: Int) {


        Log.d("++PAYTME"," processRechargeMethod-"+selectedPayment.value?.type  )
        if (selectedPayment.value?.type == "tokenized") {
            doRecharge(amount)
        } else {

            RechargePaymentUtil.launchRechargePayment(
                getApplication(), selectedPayment.value,
                amount
            )
        }
    }

    // Tokenized payments: fetch the gateway url, then send the payment to that gateway
    private fun doRecharge(amount: Int) {
        scope.launch {
            try {

                val urlPaymentResponseObservable: Response<UrlPayment>? =
                    ApiServiceConexion.apiService?.getUrlPrepaidPayment(selectedPayment.value?.url!!, amount)

                // The gateway step runs only when the first response succeeds and gives a
                // non-empty url; otherwise a toast shows the server error.
                if (urlPaymentResponseObservable != null && urlPaymentResponseObservable.isSuccessful && !urlPaymentResponseObservable.body()?.url.isNullOrEmpty()) {



                    val gatewayRechargeAprovedResponseObservable: Response<NativePayment>? =
                        ApiServiceConexion.apiService?.sendToGateway(urlPaymentResponseObservable.body()?.url!!)


                    processResponse(gatewayRechargeAprovedResponseObservable)

                } else {


                    val errorMessage = ErrorUtils.validateError(
                        urlPaymentResponseObservable, FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    )

                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorMessage)
                        }
                    }


                }
            } catch (error: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        it.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                    }
                }
            }

        }
    }

    /**
     * paymentOk is true only when the gateway body has code 0. A null response, a null body, a
     * null code or any other code, such as 3, posts false.
     */
    private fun processResponse(gatewayResponse: Response<NativePayment>?) {

        if (gatewayResponse?.body()?.code == null || gatewayResponse.body()?.code != 0 ) {
            paymentOk.postValue(false)
        } else {
            paymentOk.postValue(true)
        }
    }

    /**
     * Sends the transfer with an enqueued Retrofit call and reports the outcome as a Resource in
     * the returned LiveData. Retrofit on Android runs the callbacks on the main thread, which
     * setValue needs. If no api service is set, the LiveData never gets a value.
     */
    fun sendTransfer(
        agrupationId: String, amount: String, recipient: String
    ): LiveData<Resource<ResponseModel>> {


        val data = MutableLiveData<Resource<ResponseModel>>()

        val observable = ApiServiceConexion.apiService?.sendTransfer(
            agrupationId, amount, recipient
        )

        observable?.enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                val message: String =
                    FenrolixApplication.context?.getString(R.string.failed_conexion)
                        ?: t.message.toString()
                // A network failure is reported with code 500; the throwable's message is used
                // only when there is no application context.
                data.setValue(Resource.error(Error(message, 500)))

            }

            override fun onResponse(
                call: Call<ResponseModel>, response: Response<ResponseModel>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))

                } else {

                    val errorMessage = ErrorUtils.validateError(response, "error")

                    // An unsuccessful response, or one with an empty body, is reported with its
                    // HTTP status code.
                    data.setValue(Resource.error(Error(errorMessage, response.code())))

                }
            }

        })


        return data

    }

    /**
     * Asks for one page of customer promos of Constant.LIMIT_NUMBER_PAGINATION items, starting at
     * the given offset. Results and errors reach the LiveData in the same way as in sendTransfer.
     */
    fun getListPromos(offset: String): LiveData<Resource<ResponsePromo>> {
        val data = MutableLiveData<Resource<ResponsePromo>>()

        val observable = ApiServiceConexion.apiService?.getCustomerPromos(Constant.LIMIT_NUMBER_PAGINATION, offset)

        observable?.enqueue(object : Callback<ResponsePromo> {
            override fun onFailure(call: Call<ResponsePromo>, t: Throwable) {
                data.setValue(
                    Resource.error(
                        Error(
                            FenrolixApplication.context?.getString(R.string.failed_conexion)
                                ?: t.message.toString(), 500
                        )
                    )
                )
            }

            override fun onResponse(
                call: Call<ResponsePromo>, response: Response<ResponsePromo>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))
                } else {
                    val errorMessage = ErrorUtils.validateError(response, "error")
                    data.setValue(Resource.error(Error(errorMessage, response.code())))
                }
            }

        })


        return data
    }

    /**
     * Same request and error handling as getListPromos, but for discount promos and without
     * paging; only listDiscount uses it.
     */
    private fun getDiscountPromo(): LiveData<Resource<ResponsePromo>> {

        val data = MutableLiveData<Resource<ResponsePromo>>()

        val observable = ApiServiceConexion.apiService?.getDiscountPromos()

        observable?.enqueue(object : Callback<ResponsePromo> {
            override fun onFailure(call: Call<ResponsePromo>, t: Throwable) {
                data.setValue(
                    Resource.error(
                        Error(
                            FenrolixApplication.context?.getString(R.string.failed_conexion)
                                ?: t.message.toString(), 500
                        )
                    )
                )
            }

            override fun onResponse(
                call: Call<ResponsePromo>, response: Response<ResponsePromo>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))

                } else {

                    val errorMessage = ErrorUtils.validateError(response, "error")
                    data.setValue(Resource.error(Error(errorMessage, response.code())))

                }
            }

        })

        return data
    }

    // Distinct non-zero discounts of the available promos
    val listDiscount: LiveData<ArrayList<Int>>
        get() = Transformations.map(getDiscountPromo()) { rs: Resource<ResponsePromo> ->

            val list = arrayListOf<Int>()
            if (rs.status == Resource.Status.SUCCESS && rs.data != null) {
                for (promo: Promo in rs.data!!.promos) {
                    if (promo.discount == null || promo.discount == 0) continue
                    list.add(promo.discount!!)
                }

                // Duplicates go through a HashSet, so the order of the result does not follow the
                // promos. Example: discounts 10, null, 0, 10, 25 give the list 10, 10, 25 and then
                // the two values 10 and 25.
                val distinctDiscounts: java.util.HashSet<Int> = java.util.HashSet<Int>()
                distinctDiscounts.addAll(list)
                list.clear()
                list.addAll(distinctDiscounts)

            }

            list
        }
}
