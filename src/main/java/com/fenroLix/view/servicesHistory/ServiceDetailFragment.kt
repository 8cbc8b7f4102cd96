/*
 * Shows the detail screen of one past service: route map, addresses, driver, amounts, payment
 * state, rating, and the receipt, report and fare buttons. Data comes from the activity-scoped
 * ServiceHistoryModelView. onViewCreated observes the detail-service LiveData, or falls back to
 * selectedService when that is EMPTY, then initViewDetail fills the views and getPositions loads
 * the route. updateMap draws the route once onMapReady has supplied the map. Payment goes through
 * paymentMethod to either PaymentUtil or DialogPayments, and the isPayProcess flag they set makes
 * onResume ask the model to refresh. The service and positions fields are shared between the
 * observers and the map callback, so whichever of data or map arrives last draws the route.
 */
package com.fenroLix.view.servicesHistory

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.ExtraNumeric
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.maps.PositionsResponse
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.dialogs.DialogPayments
import com.fenroLix.view.orderNow.InfoFareDialogFragment
import com.fenroLix.view.report.ReportActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Works as its own map callback, so the map loads asynchronously while the service data is fetched
 * through LiveData observers bound to viewLifecycleOwner.
 */
class ServiceDetailFragment : Fragment(), OnMapReadyCallback {

    /**
     * Created once per view in addMapFragment and reset to null in onDestroyView, so each new view
     * gets a fresh map fragment.
     */
    private var mapFragment : SupportMapFragment? = null
    /**
     * Assigned only when an activity is present in onCreate; being lateinit, any later access
     * throws UninitializedPropertyAccessException if that assignment was skipped.
     */
    private lateinit var modelView: ServiceHistoryModelView
    /**
     * Shown by getDetailService and dismissed as soon as its result arrives.
     */
    private var progressDialog : MaterialDialog? = null
    /**
     * Null until onMapReady runs; the drawing code calls it with ?., so anything drawn before then
     * is simply skipped.
     */
    private var mMap: GoogleMap? = null
    /**
     * Last service received; onMapReady passes it to updateMap so the markers can be drawn late.
     */
    private var service: Service? = null
    /**
     * Last route given to updateMap, kept so onMapReady can draw it if the positions arrived
     * before the map.
     */
    private var positions: PositionsResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this fragment shares one model instance with anything
            // else using the activity's provider.
            modelView = ViewModelProvider(it)[ServiceHistoryModelView::class.java]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map is requested first so it can load while the service data is still being
        // observed.
        addMapFragment()

        // Only two outcomes act: SUCCESS with data uses that service, and EMPTY switches to the
        // model's selectedService. Any other status leaves the screen untouched.
        modelView.isShowDetailService().observe(viewLifecycleOwner) { resource ->
            if (resource?.status == Resource.Status.SUCCESS && resource.data != null) {
                service = resource.data
                // With isPayNow, payment starts before the views are filled; the non-cash path
                // finishes the activity right away.
                if (modelView.isPayNow) {
                    paymentMethod(service!!)
                }
                service?.let {
                    initViewDetail(it)
                    getPositions(service)
                }
            } else if (resource?.status == Resource.Status.EMPTY) {
                // Bound to the view lifecycle, so this observer goes away together with the view.
                modelView.selectedService.observe(viewLifecycleOwner) {
                    it?.let {selectedService ->
                        service = selectedService
                        Log.d("++selectedService", "AA")
                        initViewDetail(service!!)
                        getPositions(service)
                    }
                }
            }
        }
    }

    private fun addMapFragment() {
        // The map fragment is added only once per view. onMapReady sets mMap later, and until then
        // every mMap?. call in updateMap and addMarkers does nothing; onMapReady then draws the
        // positions updateMap kept.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            mapFragment?.getMapAsync(this)
            // Placed into the R.id.map container of the child manager; commit is asynchronous, so
            // the fragment is attached on a later frame.
            childFragmentManager.beginTransaction().replace(
                    R.id.map, mapFragment!!
            ).commit()
        }
    }

    /**
     * Requires a non-null id, since id!! throws otherwise. Any non-success result, or success
     * without data, draws with an empty list, so markers and camera still come from the service
     * addresses.
     */
    private fun getPositions(service: Service?) {
        service?.let {
            modelView.getPositions(it.id!!).observe(viewLifecycleOwner) {r ->
                if (r.status == Resource.Status.SUCCESS && r.data != null) {
                    updateMap(service, r.data)
                } else {
                    updateMap(service, PositionsResponse(ArrayList()))
                }
            }
        }
    }

    override fun onDestroyView() {

        // Wrapped in try because a commit can throw (for example after state has been saved). Both
        // paths reset mapFragment so the next view adds a new map.
        try {
            mapFragment?.let {
                childFragmentManager
                        .beginTransaction()
                        .remove(it)
                        .commit()
            }
            mapFragment = null
        } catch (e: Throwable) {
            Log.e("ServiceDetailFragment", e.message.toString())
            mapFragment = null
        }

        super.onDestroyView()
    }

    /**
     * Does nothing without a context or a service id. It looks up the payment methods available
     * for the service and offers them in DialogPayments. On failure, an alert shows the server's
     * error message, or a default text when there is none.
     */
    private fun showPayments(service: Service) {

        val uuidService = service.id
        val context = this.context

        if (context != null && uuidService != null) {
            // A successful payment marks isPayProcess, so onResume refreshes the data when the
            // user returns.
            val paymentResultCallback: (isPay: Boolean) -> Unit = {
                if (it) {
                    modelView.isPayProcess = true
                }
            }
            val dialogPayment = DialogPayments(
                    context, service, paymentResultCallback)
            modelView.getPaymentAvailable(uuidService).observe(viewLifecycleOwner) { r ->

                if (r?.status == Resource.Status.SUCCESS &&
                        r.data != null) {

                    dialogPayment.showPaymentsDialog(
                            paymentsAvailable = r.data)

                } else {
                    // Default text, replaced below by the error message when the resource carries
                    // one.
                    var errMessage = this.getString(
                            R.string.service_finished_error_getting_payments)
                    r?.error?.message?.let {
                        errMessage = it
                    }
                    UtilsFunction.showDialogAlert(this.context, "", errMessage)
                }
            }
        }
    }

    /**
     * Inicializa los controladores de los elementos de la vista para mostrar
     * la información del servicio actual
     * @param service Service al cual se le mostaran los datos
     */
    private fun initViewDetail (service: Service) {

        // Pulled out once because each part can be null and is checked separately below.
        val taxi                = service.taxi
        val numericAmounts      = service.numericAmounts
        val fare                = service.fare

        modelView.service = service
        setRating(service)

        // Street is preferred over the place name. If both are null, the TextView gets null text
        // and shows empty.
        requireView().findViewById<TextView>(R.id.originUnFolded).text = service.address?.street ?: service.address?.name
        requireView().findViewById<TextView>(R.id.destinationUnfolded).text = service.destination?.street ?: service.destination?.name
        requireView().findViewById<TextView>(R.id.servicePermalink).text = service.permalink

        if (taxi != null) {
            requireView().findViewById<TextView>(R.id.driverName).text = taxi.name
            requireView().findViewById<TextView>(R.id.licenseDriver).text = taxi.license

            //Validamos si el modelo del taxi es diferente de vacio
            if (TextUtils.isEmpty(taxi.model)) {
                requireView().findViewById<TextView>(R.id.carDriver).text = context?.getString(R.string.not_abailable_info)

            }else {
                requireView().findViewById<TextView>(R.id.carDriver).text = taxi.model
            }

            val driverRating = taxi.rating

            // Only a positive rating is shown, e.g. 4.7 shows "4.7". Zero or null leaves both
            // views at their layout visibility.
            if (driverRating != null && driverRating > 0) {
                requireView().findViewById<ImageView>(R.id.imgDriverRate).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textDriverRating).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.textDriverRating).text = driverRating.toString()

            }
            if (!TextUtils.isEmpty(taxi.avatar)) {
                // On a failed load Picasso shows the launcher icon instead of the avatar.
                Picasso.get().load(taxi.avatar).error(R.mipmap.ic_launcher_round).into(requireView().findViewById<CircleImageView>(R.id.imageAvatarDriver))
            }
        }

        // Every amount row needs both the amounts and a currency; otherwise the rows keep whatever
        // text the layout gives them.
        if ( numericAmounts != null && !TextUtils.isEmpty(service.currency)) {
            requireView().findViewById<TextView>(R.id.amountText).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency!!, numericAmounts.numericAmount)
            requireView().findViewById<TextView>(R.id.amountGateway).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency, numericAmounts.numericGateway)
            requireView().findViewById<TextView>(R.id.tollAmount).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency, numericAmounts.numeriToll)
            requireView().findViewById<TextView>(R.id.tipAmount).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency, numericAmounts.numericTip)
            requireView().findViewById<TextView>(R.id.otherAmount).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency, numericAmounts.numericOtherAmount)
            requireView().findViewById<TextView>(R.id.totalPayAmount).text =
                    UtilsFunction.getStringFormattedCurrency(service.currency, numericAmounts.numericTotal)
        }

        val canBePaid = service.canBePaid
        val transaction = service.transaction

        // Transaction code 15 takes priority over canBePaid. For example, canBePaid true with code
        // 15 shows the status text, canBePaid true with no transaction shows the pay button, and
        // canBePaid false with any other code hides both.
        if (canBePaid && transaction?.code != 15) {
            requireView().findViewById<LinearLayout>(R.id.linearButtonPayBig).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.buttonPayBig).setOnClickListener {
                paymentMethod(service)
            }
        } else if (transaction != null && transaction.code == 15){
            requireView().findViewById<TextView>(R.id.textTransaction).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.linearButtonPayBig).visibility = View.GONE
            Log.d("+++transaction", "" + transaction.status)
            requireView().findViewById<TextView>(R.id.textTransaction).text = transaction.status

        } else {
            requireView().findViewById<TextView>(R.id.textTransaction).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.linearButtonPayBig).visibility = View.GONE
        }
        // Builds "distance / time" from the breakdown entries in their iteration order, e.g.
        // distance "12 km" then time "25 min" gives "12km / 25 min". Spaces are removed from the
        // distance only; entries with other keys are ignored.
        val breakdowns = fare?.breakdown

        if (breakdowns != null) {
            val sBuilder = StringBuilder()
            for (breakdown in breakdowns) {
                val keyName = breakdown.key
                val value = breakdown.value
                if (keyName == "distance") {
                    if (value != null) {
                        sBuilder.append(value.replace(" ", "").toString() + " / ")
                    }
                }
                if (keyName == "time") {
                    if (value != null) {
                        sBuilder.append(value)
                    }
                }
            }
            requireView().findViewById<TextView>(R.id.timeAndDistance).text = sBuilder.toString()
        } else {
            requireView().findViewById<TextView>(R.id.timeAndDistance).visibility = View.GONE
        }
        // Date and time are joined by one space only when both are present; otherwise the field
        // keeps its layout text.
        if (service.date != null && service.time != null) {
            requireView().findViewById<TextView>(R.id.timeService).text = service.date + " " + service.time
        }
        val agrupation = service.agrupation
        if (agrupation?.name != null) {
            requireView().findViewById<TextView>(R.id.textGroup).text = agrupation.name.toString()
        }
        val extras : List<ExtraNumeric>? = numericAmounts?.extras
        // A refreshed service fills the view again, so the earlier extra rows go first.
        requireView().findViewById<LinearLayout>(R.id.lyEtras).removeAllViews()

        // Like the amount rows, the extras need a currency to be shown.
        if (numericAmounts != null && extras != null && extras.isNotEmpty() && !TextUtils.isEmpty(service.currency)){

            // Each extra with a value above zero gets its own inflated row, e.g. 2.5 becomes a
            // formatted currency row with its label. Zero or negative extras are skipped.
            for (i in extras) {

                if (i.value > 0) {
                    val itemExtra = View.inflate(context, R.layout.item_import_extra, null)
                    itemExtra.findViewById<TextView>(R.id.valueText).text =
                            UtilsFunction.getStringFormattedCurrency(service.currency!!, i.value)
                    itemExtra.findViewById<TextView>(R.id.labelText).text = i.label
                    requireView().findViewById<LinearLayout>(R.id.lyEtras).addView(itemExtra)
                }
            }
        }
        requireView().findViewById<LinearLayout>(R.id.buttonReport).setOnClickListener {
            // The report screen receives the service id, its permalink and the fixed type
            // "service_report".
            val reportIntent = Intent(context,ReportActivity::class.java)
            reportIntent.putExtra("id",service.id)
            reportIntent.putExtra("permalink",service.permalink)
            reportIntent.putExtra("type","service_report")
            startActivity(reportIntent)
        }

        //Validamos si hay un detalle de tarifa antes para mostrar
        if (fare?.breakdown != null && fare.info != null) {
            // The fare info button is visible only when the fare has both a breakdown and info.
            requireView().findViewById<LinearLayout>(R.id.linearFareInfo).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearFareInfo).visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(R.id.buttonFareInfo).setOnClickListener {
            // The dialog is shown through the child manager with "detail" set to true, under the
            // tag "dialogFare".
            val pTransaction = childFragmentManager.beginTransaction()
            val myDialogFragment = InfoFareDialogFragment()
            val bDetail = Bundle()
            bDetail.putBoolean("detail",true)
            myDialogFragment.arguments = bDetail
            myDialogFragment.show(pTransaction, "dialogFare")
        }

        val serviceId = service.id
        // The extra detail request is made each time initViewDetail runs, but only for a non-empty
        // id.
        if (serviceId != null && serviceId != ""){
            getDetailService(serviceId)
        }
    }

    /**
     * Fetches extended detail only to decide whether a receipt is offered. The progress dialog
     * closes on any result, and a non-success result leaves the receipt section as it was.
     */
    private fun getDetailService(uuid : String) {

        progressDialog = UtilsFunction.showProgressDialog(context, getString(R.string.loading))

        modelView.getServiceDetail(uuid).observe(viewLifecycleOwner) {r ->
            progressDialog?.dismiss()

            if (r?.status == Resource.Status.SUCCESS && r.data != null) {
                val detailService   = r.data

                // The receipt section is shown only for a non-empty ticketPdfUrl, and its button
                // opens that URL through UtilsFunction.openBrowser.
                if (detailService.ticketPdfUrl != null && detailService.ticketPdfUrl != "") {

                    requireView().findViewById<LinearLayout>(R.id.linearReceipt).show()
                    requireView().findViewById<LinearLayout>(R.id.buttonReceipt).setOnClickListener {

                        context?.let {
                            UtilsFunction.openBrowser(it, detailService.ticketPdfUrl)
                        }
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.linearReceipt).hide()
                }
            }
        }

    }

    /**
     * A non-null method whose className is not "cash" goes to PaymentUtil with the tip (0 when
     * amounts are missing) and the id. It then marks isPayProcess and finishes the activity. A
     * null method or cash opens the payment picker instead.
     */
    private fun paymentMethod (service : Service) {

        if (service.paymentMethod != null && service.paymentMethod?.className != "cash") {
            PaymentUtil(requireContext(), service).launchPayment(service.paymentMethod,service.numericAmounts?.numericTip ?: 0F, service.id)
            modelView.isPayProcess = true
            activity?.finish()

        } else {
            showPayments(service)
        }
    }

    private fun setRating(service: Service) {
        // Stays 0 when there is no rateCustomer; otherwise rate is cut by toInt, e.g. 3.8 gives 3.
        var actualRate = 0

        val rateCustomer = service.rateCustomer
        if (rateCustomer != null) {
            actualRate = rateCustomer.rate.toInt()
        }
        requireView().findViewById<TextView>(R.id.titleRateServiceDetail).text = UtilsFunction.getRateTitle(context, actualRate, true)

        // An unrated service gets an editable bar, while an existing rating is shown locked.
        if (actualRate <= 0) {
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(false)
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setOnRatingBarChangeListener { ratingBar, _, _ ->
                if (ratingBar.rating > 0F) {

                    val valueRate = requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating
                            .toInt()

                    requireView().findViewById<TextView>(R.id.titleRateServiceDetail).text =
                            UtilsFunction.getRateTitle(context, valueRate, true)

                    // On success the bar locks and the model is asked to update. On failure the
                    // bar returns to 0 so the user can try again, and a toast explains.
                    modelView.sendRating(valueRate, service).observe(viewLifecycleOwner) {response ->
                        if (response?.status == Resource.Status.SUCCESS) {
                            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(true)
                            modelView.update(true)
                        } else {
                            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating = 0F
                            Toast.makeText(context, getString(R.string.service_detail_rate_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).rating = actualRate.toFloat()
            requireView().findViewById<RatingBar>(R.id.ratingBarServiceDetail).setIsIndicator(true)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // If positions arrived first they are drawn now; otherwise getPositions draws them later
        // through updateMap.
        mMap = googleMap
        googleMap.uiSettings?.isZoomControlsEnabled = false
        positions?.let { updateMap(service, it) }
    }

    /**
     * Stores the route for onMapReady, clears the map, and redraws markers and the polyline.
     * Nothing is drawn while mMap is null, but the positions are still kept.
     */
    private fun updateMap(service: Service?, positionsResponse: PositionsResponse) {
        positions = positionsResponse

        mMap?.clear()

        val points = ArrayList<LatLng>()

        for (str in positionsResponse.positions) {
            // Each entry must be "lat,lng" with numeric parts, e.g. "19.43,-99.13" becomes
            // LatLng(19.43, -99.13); other forms throw here.
            val pos = str.split(",")
            val lat = pos[0].toDouble()
            val lng = pos[1].toDouble()
            points.add(LatLng(lat, lng))
        }

        addMarkers(service)
        // The polyline is added only when MapsUtils returns options for these points.
        MapsUtils.addPolyLine(requireContext(), points)?.let {
            mMap?.addPolyline(it)
        }
    }

    /**
     * Markers and camera need all four origin and destination coordinates to be non-empty. Any
     * exception, such as a non-numeric coordinate, is caught and logged, leaving the map without
     * markers.
     */
    private fun addMarkers(service: Service?) {

        try {
            service?.let {
                if (service.address?.latitude != null &&
                        service.address?.latitude != "" &&
                        service.address?.longitude != null &&
                        service.address?.longitude != "" &&
                        service.destination?.latitude != null &&
                        service.destination?.latitude != "" &&
                        service.destination?.longitude != null &&
                        service.destination?.longitude != "") {

                    val originLatLng = LatLng(service.address?.latitude!!.toDouble(),
                            service.address?.longitude!!.toDouble())
                    val destinationLatLng = LatLng(service.destination?.latitude!!.toDouble(),
                            service.destination?.longitude!!.toDouble())

                    val builder = LatLngBounds.Builder()
                    builder.include(originLatLng)
                    builder.include(destinationLatLng)

                    //add markers
                    addMarker(originLatLng, false)
                    addMarker(destinationLatLng, true)

                    // The map loading overlay is hidden only here, so it stays visible when
                    // coordinates are missing.
                    requireView().findViewById<RelativeLayout>(R.id.progress_map).visibility = View.GONE

                    // Fits both points with 60 px padding. If the map has no layout yet this call
                    // can throw, and the surrounding catch logs it.
                    mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60))

                }
            }
        } catch (t : Throwable){
            Log.e("SERVICEDETAIL", t.message.toString())
        }
    }

    /**
     * Inflates the client marker layout, hides its label and colours the background. The
     * destination (true) uses colorSecondary and the origin uses colorPrimary. The background must
     * be a GradientDrawable, or the cast throws.
     */
    private fun addMarker(position: LatLng, isMove: Boolean) {

        val markerView = layoutInflater.inflate(R.layout.marker_client,null, false)
        val imageStreet = markerView.findViewById<ImageView>(com.fenrolix.customer.etaxicb.R.id.backgroundMarker)

        val gradientDrawable = imageStreet.background as GradientDrawable

        markerView.findViewById<TextView>(com.fenrolix.customer.etaxicb.R.id.textMarker).visibility = View.GONE

        gradientDrawable.setColor(ContextCompat.getColor(requireContext(),
                when (isMove) {
                    true -> {
                        R.color.colorSecondary
                    }
                    false -> {
                        R.color.colorPrimary
                    }
                }
        ))

        ViewUtils.getIconFactory(requireContext(), markerView).let {
            addMarkerToMapView(position, it)
        }
    }

    private fun addMarkerToMapView(position: LatLng?, iconFactory: IconGenerator) {


        // A position with latitude or longitude exactly 0.0 is not drawn, e.g. (0.0, -99.1) is
        // skipped.
        if (position != null && position.latitude != 0.0 && position.longitude != 0.0) {
            val marker = mMap?.addMarker(MarkerOptions().position(position).anchor(iconFactory.anchorU, iconFactory.anchorV))
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))

        }
    }

    override fun onResume() {
        super.onResume()
        // After any payment flow set this flag, coming back to the screen asks the shared model to
        // update.
        if (modelView.isPayProcess) {
            modelView.update(true)
        }
    }
}
