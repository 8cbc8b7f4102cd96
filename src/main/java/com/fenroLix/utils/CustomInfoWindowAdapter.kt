/*
 * Supplies a custom content view for map marker info windows, inflated from a layout and filled
 * with the same fixed title and subtitle for every marker.
 */
package com.fenroLix.utils

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.fenroLix.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class CustomInfoWindowAdapter(private val context: Activity) :
    GoogleMap.InfoWindowAdapter {

    /**
     * Returning null makes the map keep its default window frame and ask getInfoContents for the
     * inner view.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View {

        val view = context.layoutInflater.inflate(R.layout.layout_custom_info_window, null)


        val txvTitle: TextView = view.findViewById(R.id.tv_title)
        val txvSubTitle: TextView = view.findViewById(R.id.tv_subtitle)

        txvTitle.text = "hola caracola "
        txvSubTitle.text = " esto mola yea"

        return view
    }

}
