/*
 * Turns a directions response or a point list into map polylines, decoding the route's encoded
 * polyline into LatLng points, and frames the camera on route bounds. Some overloads draw straight
 * onto a GoogleMap, while others return PolylineOptions for the caller to add. moveCamera records
 * the view size and any failure to Crashlytics instead of throwing.
 */
package com.fenroLix.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import com.fenroLix.R
import com.fenroLix.firebaseCrashlytics
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

object MapsUtils {

    fun addPolyLine(mMap: GoogleMap?, viewMap: View?, data: DirectionsResponse) {
        val listOfLatLng = ArrayList<LatLng?>()

        if (data.routes.isNotEmpty()) {
            val route = data.routes[0]
            val poly = route.overviewPolyline.points

            if (poly != null) {
                val decodedPath = decodePoly(poly)
                for (i in decodedPath.indices) {
                    listOfLatLng.add(decodedPath[i])
                }

                val options = PolylineOptions()
                options.addAll(listOfLatLng).width(8.0F)

                mMap?.addPolyline(options)

            }

            val lat = route.bound.southwest.latitude
            val lng = route.bound.southwest.longitude

            val northeastLat = route.bound.northeast.latitude
            val northeastLng = route.bound.northeast.longitude

            // LatLngBounds takes the southwest corner first, then the northeast.
            val latLngBounds = LatLngBounds(LatLng(lat, lng), LatLng(northeastLat, northeastLng))

            moveCamera(viewMap, mMap, latLngBounds)
        }
    }

    /**
     * Returns null when there is no route or no encoded points. Otherwise it returns a rounded 4px
     * line in the blue_line color and leaves the map untouched.
     */
    fun addPolyLine(context: Context, data: DirectionsResponse): PolylineOptions? {
        val listOfLatLng = ArrayList<LatLng?>()

        if (data.routes.isNotEmpty()) {
            val route = data.routes[0]
            val poly = route.overviewPolyline.points

            if (poly != null) {
                val decodedPath = decodePoly(poly)
                for (i in decodedPath.indices) {
                    listOfLatLng.add(decodedPath[i])
                }

                return PolylineOptions().addAll(listOfLatLng)
                    .color(ContextCompat.getColor(context, R.color.blue_line))
                    .startCap(RoundCap())
                    .width(4F).endCap(RoundCap()).jointType(JointType.ROUND)

            }


        }

        return null
    }

    fun addPolyLine(mMap: GoogleMap?, data: ArrayList<LatLng?>) {
        val DASH: PatternItem = Dash(20F)
        val GAP_LENGTH = 20f
        val GAP: PatternItem = Gap(GAP_LENGTH)

// Create a stroke pattern of a gap followed by a dash.
        val PATTERN_POLYLINE_DOTTED = listOf(GAP, DASH)

        if (data.isNotEmpty()) {
            val options = PolylineOptions()
            options.addAll(data).width(6F).color(Color.BLUE).pattern(PATTERN_POLYLINE_DOTTED)
            mMap?.addPolyline(options)
        }
    }

    /**
     * Uses the same style as the directions overload but takes an existing point list; an empty
     * list gives null.
     */
    fun addPolyLine(context: Context, data: List<LatLng?>): PolylineOptions? =
        if (data.isNotEmpty()) {
            PolylineOptions()
                .color(ContextCompat.getColor(context, R.color.blue_line))
                .startCap(RoundCap())
                .width(4F)
                .endCap(RoundCap()).jointType(JointType.ROUND).addAll(data)
        } else {
            null
        }


    fun moveCamera(viewMap: View?, mMap: GoogleMap?, bounds: LatLngBounds) {
        // Padding in pixels for the bounds update, also used for the minimum view size check
        // below.
        val sizeBound = UtilsFunction.dpToPx(70).toInt()
        val height = viewMap?.height
        val width = viewMap?.width
        firebaseCrashlytics.setCustomKey("MAP_SIZE", "height=$height, width=$width, sizeBound=$sizeBound")
        // Animates only when both view sides exceed twice the padding, so a 175px padding needs
        // more than 350px each way; a null view skips the move.
        height?.let { h ->
            if(h > (sizeBound * 2) && width != null && width > (sizeBound * 2)) {
                // Any exception from the camera update is caught and stored as a Crashlytics
                // custom key.
                try {
                    mMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, sizeBound))
                } catch (e: Exception){
                    firebaseCrashlytics.setCustomKey("MAP_EXC", "Exception=$e")
                }
            }
        }
    }

    /**
     * Decodes the encoded polyline format, in which each point is a latitude delta and then a
     * longitude delta from the previous point, in units of 1e-5 degrees.
     */
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character minus 63 is a 6-bit chunk: the low 5 bits are data, least
                // significant first, and a set 0x20 bit means another chunk follows. A string that
                // ends inside a point throws StringIndexOutOfBoundsException.
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit holds the sign: 'A' gives 2 and a delta of 1, while 'B' gives 3 and a
            // delta of (1).inv() = -2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // The running sums become degrees, so a total of 1 is 0.00001.
            val latLng = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(latLng)
        }

        return poly
    }

/**
 * Builds the relative Directions API path with URL-encoded origin and destination.
 */
        @Throws(UnsupportedEncodingException::class)
        fun getUrlToSing(stringOrigin: String, stringDestination: String): String {
            // Both endpoints are URL-encoded as UTF-8 so spaces and commas in addresses survive as
            // query values.
            val origin = URLEncoder.encode(stringOrigin, "utf-8")
            val destination = URLEncoder.encode(stringDestination, "utf-8")

            return "/maps/api/directions/json?origin=$origin&destination=$destination&mode=driving&client=YOUR_CLIENT_ID"
    }


}
