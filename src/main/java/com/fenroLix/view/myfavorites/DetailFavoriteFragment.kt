/*
 * Shows one favorite taken from the activity-scoped FavoriteModelView: its alias in an EditText,
 * its address in a label, and a single marker on a map. The alias is locked or unlocked by
 * swapping the EditText's key listener. initView stores the listener in the view's tag and clears
 * it, the edit menu item puts it back and shows the confirm button, and confirming clears it again
 * and sends the text to updateAliasFavorite. When the model's isEditing turns false, the confirm
 * button is hidden and the edit icon is shown again.
 */
package com.fenroLix.view.myfavorites

import android.os.Bundle
import android.text.TextUtils
import android.text.method.KeyListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.fenroLix.utils.ColorUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator

class DetailFavoriteFragment : Fragment(), OnMapReadyCallback {

    /**
     * Fetched from the activity's ViewModelProvider, so the selection made by the list fragment in
     * the same activity is readable here.
     */
    private lateinit var modelView: FavoriteModelView

    /**
     * Assigned in onCreateOptionsMenu; while it is still null, the isEditing observer does
     * nothing.
     */
    private var iconEdition: MenuItem? = null

    override fun onMapReady(googleMap: GoogleMap) {
        // The marker layout is inflated with its text hidden, so the icon shows only the rest of
        // the layout on the generated background.
        val markerView = layoutInflater.inflate(R.layout.marker_client, null).apply {

            findViewById<TextView>(com.fenrolix.customer.etaxicb.R.id.textMarker).visibility = View.GONE
        }
        // IconGenerator renders markerView into a bitmap, and its anchorU/anchorV are used to pin
        // the marker at that point.
        val iconFactory = IconGenerator(context).apply {
            setBackground(ContextCompat.getDrawable(context!!, R.drawable.background_iconfactory))
            setContentView(markerView)
            setContentPadding(0, 0, 0, 0)
        }
        val address = modelView.favoriteSelected?.address
        // Without both coordinates, no marker is added and the camera keeps its default position.
        if (address?.latitude == null || address?.longitude == null)
            return
        val marker = googleMap.addMarker(
                MarkerOptions().position(LatLng(address.latitude!!.toDouble(), address.longitude!!.toDouble()))
                        .anchor(iconFactory.anchorU, iconFactory.anchorV)
        )
        marker?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        // Zoom level 18 centres the camera on the same point as the marker.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(address.latitude!!.toDouble(), address.longitude!!.toDouble()), 18f))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // activity!! throws if the fragment is not attached to an activity.
        modelView = ViewModelProvider(activity!!).get<FavoriteModelView>(FavoriteModelView::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail_favorite, container, false)
    }

    private fun initView() {
        val favorite = modelView.favoriteSelected
        requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).setText(favorite?.alias)

        // Keep the original key listener so editing can be re-enabled later
        requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).tag =
            requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).keyListener
        // With no key listener the field still shows the alias but ignores typing.
        requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).keyListener = null

        requireView().findViewById<TextView>(R.id.addressFavoriteDetail)?.text = favorite?.address?.name

        requireView().findViewById<Button>(R.id.buttonConfirmEdition).setOnClickListener {

            // On an empty alias the click does nothing: the field stays editable and the button
            // stays enabled.
            if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.aliasFavoriteDetail)?.text.toString())) {
                requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).keyListener = null
                // Disabled so that further clicks do nothing until the isEditing observer enables
                // it again.
                requireView().findViewById<Button>(R.id.buttonConfirmEdition).isEnabled = false
                modelView.updateAliasFavorite(requireView().findViewById<EditText>(R.id.aliasFavoriteDetail)?.text.toString())
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs first, so the field is filled and its listener saved before the observers
        // or the map use the view.
        initView()
        initEditionMode()
        initMap()
    }

    private fun initEditionMode() {
        // Tied to viewLifecycleOwner, so updates stop once the view is destroyed; on false the
        // button is enabled again but hidden.
        modelView.isEditing.observe(viewLifecycleOwner, Observer {
            if (it == false && iconEdition != null) {
                requireView().findViewById<Button>(R.id.buttonConfirmEdition).isEnabled = true
                requireView().findViewById<Button>(R.id.buttonConfirmEdition).visibility = View.GONE
                iconEdition?.isVisible = true
            }
        })
    }

    private fun initMap() {
        // The map is a child fragment of the layout; if it is not a SupportMapFragment, no map is
        // requested.
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapView)
        (mapFragment as? SupportMapFragment)?.getMapAsync(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_detail_favorite, menu)
        iconEdition = menu.findItem(R.id.action_edit)
        // iconEdition!! throws if the inflated menu has no action_edit item.
        ColorUtil.setColorMenuItem(iconEdition!!.icon, requireContext())
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_edit -> {
                // Restores the listener that initView saved in the tag.
                requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).keyListener =
                    requireView().findViewById<EditText>(R.id.aliasFavoriteDetail).tag as KeyListener
                iconEdition?.isVisible = false
                requireView().findViewById<Button>(R.id.buttonConfirmEdition).visibility = View.VISIBLE
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
