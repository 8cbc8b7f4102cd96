/*
 * Shows one scheduled service in detail and draws it on a static map, reading the service from the
 * ScheduleServicesModelView it shares with the host activity. Each service emitted by
 * selectedScheduled is stored in the service field and written into the text views and the fare
 * info list. A SupportMapFragment is added as a child in onViewCreated and removed in
 * onDestroyView. Once the map is ready, updateMap reads the stored service to draw the origin and
 * destination markers and the route. Marker icons are rendered from an inflated layout tinted for
 * each endpoint.
 */
package com.fenroLix.view.scheduleservices

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Info
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.ViewUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator
import android.graphics.drawable.GradientDrawable

class DetailScheduledFragment : Fragment(), OnMapReadyCallback {

    private lateinit var modelView: ScheduleServicesModelView
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var service: Service? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, not this fragment, so it is the same instance the host
            // writes selectedScheduled into before adding this fragment.
            modelView = ViewModelProvider(it).get(ScheduleServicesModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.item_service_schedule_unfolded,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addMapFragment()
        // Observed with viewLifecycleOwner, so the observer is dropped with the view. LiveData
        // delivers the current value on start, so a service selected before this fragment was
        // added is shown right away.
        modelView.selectedScheduled.observe(viewLifecycleOwner, Observer {
            it?.let {
                // Kept in a field because onMapReady runs later and updateMap reads the service
                // from here.
                service = it
                initViewDetail(service)
            }
        })
    }

    private fun addMapFragment() {
        // The null check keeps one map fragment per view; onDestroyView clears the field so a
        // recreated view gets a fresh one.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            // Registers this fragment as the callback, so onMapReady fires once the map is loaded.
            mapFragment?.getMapAsync(this)
            this.childFragmentManager.beginTransaction().replace(R.id.map, mapFragment!!).commit()
        }
    }

    override fun onDestroyView() {
        try {
            if (mapFragment != null) {
                // Removing the child and nulling the field lets addMapFragment create a new map
                // when the view is created again; if the removal throws, the error is logged and
                // the field is still cleared.
                childFragmentManager.beginTransaction().remove(mapFragment!!).commit()
                mapFragment = null
            }
        } catch (e: Throwable) {
            Log.e("ScheduledDetailFragment", e.message.toString())
            mapFragment = null
        }
        super.onDestroyView()
    }

    private fun initViewDetail(service: Service?) {
        service?.let {
            requireView().findViewById<TextView>(R.id.originSchedule).text = it.address?.street
            // Reset first so a service without a destination shows an empty field rather than
            // leftover text.
            requireView().findViewById<TextView>(R.id.destinationSchedul).text = ""
            if (it.destination != null) {
                requireView().findViewById<TextView>(R.id.destinationSchedul).text = it.destination.street
            }
            requireView().findViewById<TextView>(R.id.servicePermalinkSchedule).text = it.permalink
            requireView().findViewById<TextView>(R.id.numberPassengers).text = it.passengers
            // TextUtils.isEmpty is true for both null and the empty string, so either case shows
            // the no_message text.
            if (!TextUtils.isEmpty(it.address?.extraData)) {
                requireView().findViewById<TextView>(R.id.messageToDriver).text = it.address?.extraData
            } else {
                requireView().findViewById<TextView>(R.id.messageToDriver).text = getString(R.string.no_message)
            }
            if (!TextUtils.isEmpty(it.characteristics)) {
                requireView().findViewById<TextView>(R.id.options).text = it.characteristics
            } else {
                requireView().findViewById<TextView>(R.id.options).text = getString(R.string.no_characteristics)
            }
            // Without fare info the whole info container is hidden; otherwise it is shown and
            // filled by addInfo.
            if (it.fare?.info != null) {
                requireView().findViewById<LinearLayout>(R.id.linearInfoUnfold).visibility = View.VISIBLE
                addInfo(it.fare.info, requireView().findViewById(R.id.linearInfoUnfold))
            } else {
                requireView().findViewById<LinearLayout>(R.id.linearInfoUnfold).visibility = View.GONE
            }
        }
    }

    private fun addInfo(listInfo: ArrayList<Info>, linearInfo: LinearLayout) {
        // Clearing first keeps rows from piling up when a new service is observed.
        linearInfo.removeAllViews()
        // An empty list hides the container, even though initViewDetail has just made it visible.
        if (listInfo.size > 0) {
            for (info in listInfo) {
                val view = LayoutInflater.from(context).inflate(R.layout.item_info, null, false)
                val textInfo = view.findViewById<TextView>(R.id.item_text_info)
                textInfo.text = info.value
                // The type string picks the row background, and primary also switches the text to
                // white; any other type keeps the layout's default colors. For example, entries of
                // type success and danger give two rows with the type_success and type_danger
                // backgrounds.
                when (info.type) {
                    "success" -> textInfo.setBackgroundColor(ContextCompat.getColor(view.context, R.color.type_success))
                    "danger" -> textInfo.setBackgroundColor(ContextCompat.getColor(view.context, R.color.type_danger))
                    "primary" -> {
                        textInfo.setBackgroundColor(ContextCompat.getColor(view.context, R.color.type_primary))
                        textInfo.setTextColor(ContextCompat.getColor(view.context, android.R.color.white))
                    }
                    "info" -> textInfo.setBackgroundColor(ContextCompat.getColor(view.context, R.color.type_info))
                    "warning" -> textInfo.setBackgroundColor(ContextCompat.getColor(view.context, R.color.type_warning))
                }
                linearInfo.addView(view)
            }
        } else {
            linearInfo.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The map is a fixed preview: zoom controls and every gesture are turned off.
        mMap?.uiSettings?.isZoomControlsEnabled = false
        mMap?.uiSettings?.isZoomGesturesEnabled = false
        mMap?.uiSettings?.isScrollGesturesEnabled = false
        mMap?.uiSettings?.setAllGesturesEnabled(false)
        // Returning true consumes the click, so the map does not run its default marker behavior,
        // such as opening an info window or moving the camera.
        mMap?.setOnMarkerClickListener { true }
        updateMap()
    }

    private fun updateMap() {
        // Clearing first removes markers and lines from an earlier draw.
        mMap?.clear()
        addMarkers(service)
        if (service?.route != null) {
            // The polyline is added only when MapsUtils returns one; a null result leaves the map
            // with the markers alone.
            MapsUtils.addPolyLine(context!!, service?.route!!)?.let {
                mMap?.addPolyline(it)
            }
        }
    }

    private fun addMarkers(service: Service?) {
        service?.let {
            // A missing address or destination coordinate falls back to 0.0; such points still
            // enter the bounds below, but addMarkerToMapView draws no marker for them.
            val originPosition = LatLng(it.address?.latitude?.toDouble() ?: 0.0,
                it.address?.longitude?.toDouble() ?: 0.0)
            val destinationPosition = LatLng(it.destination?.latitude?.toDouble() ?: 0.0,
                it.destination?.longitude?.toDouble() ?: 0.0)
            val builder = LatLngBounds.Builder()
            builder.include(originPosition)
            builder.include(destinationPosition)
            addMarker(originPosition, false)
            addMarker(destinationPosition, true)
            // The progress overlay is hidden once the markers are placed.
            requireView().findViewById<RelativeLayout>(R.id.progress_map).visibility = View.GONE
            // Fits the camera to the rectangle spanning both endpoints, with 60 pixels of padding
            // on each side.
            mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60))
        }
    }

    private fun addMarker(latLng: LatLng, isDestination: Boolean) {
        val marker = layoutInflater.inflate(R.layout.marker_client, null, false)
        val background = marker.findViewById<ImageView>(com.fenrolix.customer.etaxicb.R.id.backgroundMarker).background
        // The marker background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        val layerDrawable = background as GradientDrawable
        marker.findViewById<TextView>(com.fenrolix.customer.etaxicb.R.id.textMarker).visibility = View.GONE
        // Destination markers take colorSecondary and origin markers colorPrimary; the text label
        // is hidden so only the colored shape is rendered.
        layerDrawable.setColor(when (isDestination) {
            true -> ContextCompat.getColor(context!!, R.color.colorSecondary)
            else -> ContextCompat.getColor(context!!, R.color.colorPrimary)
        })
        // ViewUtils turns the tinted layout into the IconGenerator whose bitmap and anchor are
        // used below.
        addMarkerToMapView(latLng, ViewUtils.getIconFactory(context!!, marker))
    }

    private fun addMarkerToMapView(latLng: LatLng?, iconFactory: IconGenerator) {
        // A point is skipped if either coordinate is exactly 0.0. The default (0.0, 0.0) from a
        // missing address gets no marker, and neither would (0.0, 12.5).
        if ((latLng != null) && (latLng.latitude != 0.0 && latLng.longitude != 0.0)) {
            val marker = mMap?.addMarker(MarkerOptions()
                .position(latLng)
                .anchor(iconFactory.anchorU, iconFactory.anchorV)
            )
            // The icon is set after the marker is added, using the bitmap rendered by the
            // generator.
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        }
    }
}
