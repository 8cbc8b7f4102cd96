/*
 * Shows a map, receives high-accuracy location fixes while the activity is started, and returns a
 * chosen position to its caller. onCreate builds the request and callback that onStart uses to
 * begin updates, and onStop removes them. Each fix is kept in myLastLocation and, once the map is
 * ready, centres the camera and shows its accuracy. The location button returns latitude and
 * longitude with RESULT_OK only if the latest fix is accurate enough; otherwise it shows a toast.
 */
package com.fenroLix.view.chat

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

import android.location.Location

/*
Activity to show gps location
 */
class MyUbicationActivity : AppCompatActivity(), OnMapReadyCallback {

    private var mapFragment: MapFragment? = null
    private var mMap: GoogleMap? = null

    private val UPDATE_INTERVAL_IN_MILLISECONDS:Long = 10000
    /**
     * Updates arrive about every 10000 ms, and no faster than 10000 / 2 = 5000 ms.
     */
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS:Long = UPDATE_INTERVAL_IN_MILLISECONDS / 2

    private var mLocationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient


    /**
     * Updated by every fix, including ones not shown on the map, and read by the button to decide
     * whether to return a result.
     */
    private var myLastLocation: Location? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)


        setContentView(R.layout.activity_my_ubication)
        initToolbar()
        initMap()
        // Both must run before onStart, because getLastLocation asserts that the request and the
        // callback are non-null.
        createLocationCallback()
        createLocationRequest()

        findViewById<ConstraintLayout>(R.id.buttonMyLocation).setOnClickListener {
            // Threshold in metres. A null or zero configured accuracy falls back to 15, so a fix
            // with accuracy 12.0 is accepted but 15.0 is not, because the test is strictly
            // less-than.
            val accuracy = FenrolixApplication.configurationApp?.accuracy?.takeIf { it != 0 } ?: 15

            if (myLastLocation != null && myLastLocation!!.accuracy < accuracy) {
                // Reuses the launching intent, so the caller gets back its own extras plus the
                // LATITUD and LONG values.
                val resultIntent = intent
                resultIntent.putExtra("LATITUD", myLastLocation!!.latitude)
                resultIntent.putExtra("LONG", myLastLocation!!.longitude)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            } else {
                Toast.makeText(
                    baseContext,
                    getString(R.string.my_location_accuracy_location),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        getLastLocation()
    }

    /**
     * The updates asked for in onStart end here, so GPS stops and the callback lets the activity
     * go; the next onStart asks again.
     */
    override fun onStop() {
        fusedLocationClient.removeLocationUpdates(locationCallback!!)
        super.onStop()
    }

    private fun initToolbar(){
        val toolbar = findViewById<Toolbar>(R.id.toolbarUbication)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun initMap(){
        // Looks the map up through the platform fragment manager. If it isn't a MapFragment,
        // mapFragment stays null and onMapReady is never called.
        mapFragment = fragmentManager.findFragmentById(R.id.mapMyUbication) as? MapFragment
        mapFragment?.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
    }

    // Start receiving location updates
    private fun getLastLocation() {
        // The current thread's looper is the main thread's here, since this runs from onStart, so
        // the callback runs on the main thread.
        fusedLocationClient.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.myLooper()!!)
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        // Asks for the most precise fixes the provider can give, with the intervals set above.
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                myLastLocation = locationResult.lastLocation
                // A fix at latitude exactly 0.0 is still stored for the button but does not move
                // the map.
                if (myLastLocation!!.latitude != 0.0)updateUILocation(myLastLocation!!)
            }
        }
    }

    private fun updateUILocation(location: Location) {
        // Fixes that arrive before onMapReady only update myLastLocation. The map starts following
        // with the first fix after it is ready.
        if (mMap != null) {
            mMap!!.isMyLocationEnabled = true
            mMap!!.uiSettings.isMyLocationButtonEnabled = true
            // Centres on the fix at zoom 18, and the label below shows the same fix's accuracy in
            // metres.
            val cameraPosition = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 18f)
            mMap!!.animateCamera(cameraPosition)
            findViewById<TextView>(R.id.textAcuracy).text = getString(R.string.my_location_acuracy) + " " + location.accuracy
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as back, so the activity closes without setting a result.
        onBackPressed()
        return true
    }

}
