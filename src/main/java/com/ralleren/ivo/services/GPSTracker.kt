package com.ralleren.ivo.services

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat

import com.ralleren.ivo.MyApplication

import ralleren.ivo.R

import java.io.IOException
import java.util.Locale

/**
 * Registers itself for location updates during construction, so a GPSTracker starts receiving
 * fixes as soon as it is created.
 */
class GPSTracker(private val mContext: Context) : LocationListener {
    private val tag = GPSTracker::class.java.name

    // Flag to check to GPS status
    var isGPSEnabled = false

    // Flag to check Network status
    var isNetworkEnabled = false

    // Flag to get user location status
    var isGPSTrackingEnabled = false

    // GPS Location
    var location: Location? = null // location
    /**
     * Stays 0.0 until a fix arrives from the last known location or from onLocationChanged.
     */
    var latitude = 0.0 // latitude
    var longitude = 0.0 // longitude

    // Declaring a Location Manager
    private lateinit var locationManager: LocationManager

    // Storing GPS Provider information
    private lateinit var providerInfo: String

    // Storing the Geocoder results count
    private var geocoderMaxResults = 1

    // The minimum distance to change Updates in meters
    private val MIN_DISTANCE_CHANGE_FOR_UPDATES = 10f

    // The minimum time between updates in milliseconds
    private val minimumTimeForUpdates = (1000 * 30).toLong()

    /**
     * GPS is preferred when both providers are on. If neither is on, providerInfo is never
     * assigned, reading it throws, and the catch below logs it, so no updates are requested.
     */
    private fun initialization() {
        try {

            // Initializing Location Manager
            locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // Getting Network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isGPSEnabled) {
                isGPSTrackingEnabled = true
                providerInfo = LocationManager.GPS_PROVIDER
            } else if (isNetworkEnabled) {
                isGPSTrackingEnabled = true
                providerInfo = LocationManager.NETWORK_PROVIDER
            }

            // Application can use GPS or Network Provider
            if (providerInfo.isNotEmpty()) {
                // Without either location permission this returns quietly, leaving location null
                // and the coordinates at 0.0.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                // Fixes arrive at most every 30 seconds (30 × 1000 = 30000 ms) and only after at
                // least 10 meters of movement.
                locationManager!!.requestLocationUpdates(
                    providerInfo,
                    minimumTimeForUpdates,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this
                )
                // Fills the coordinates straight away from the cached fix so callers need not wait
                // for the first callback. This may be null, and then the coordinates keep their
                // earlier values.
                location = locationManager!!.getLastKnownLocation(providerInfo)
                updateGPSCoordinates()
            }
        } catch (e: Exception) {
            val message = "[Exception in GPSTracker:initialization] [" + e.localizedMessage + "]"
            MyApplication.getInstance().utils.writeLogFile(
                "GPSTracker",
                message.trimIndent()
            )
            Log.e(tag, "Impossible to connect to LocationManager", e)
        }
    }

    /**
     * countryName, locality and addressLine each run their own geocoder lookup, so this makes
     * three lookups. A missing locality or country shows as "null" in the text.
     */
    val locationDetails: String
        get() {
            var getLocDeatils: String = ""
            try {
                getLocDeatils = "Lat :" + latitude + " \nLong: " + longitude + " \nCountry: " + countryName + " \nCity: " + locality + " \nAddress: " + addressLine
            } catch (e: Exception) {
                val message = "[Exception in GPSTracker:getLocation] [" + e.localizedMessage + "]"
                MyApplication.getInstance().utils.writeLogFile(
                    "GPSTracker",
                    message.trimIndent()
                )
            }
            return getLocDeatils
        }

    /**
     * Function to update GPS latitude and longitude coordinates
     */
    private fun updateGPSCoordinates() {
        // Without a fix the previous coordinates are kept.
        if (location != null) {
            latitude = location!!.latitude
            longitude = location!!.longitude
        }
    }

    // Function to get latitude
    val currentLatitude: Double
        get() {
            if (location != null) {
                latitude = location!!.latitude
            }
            return latitude
        }

    // Function to get longitude
    val currentLongitude: Double
        get() {
            if (location != null) {
                longitude = location!!.longitude
            }
            return longitude
        }

    /*
    * Function to get if GPS Tracking is enabled
    * @return boolean
    */
    fun getIsGPSTrackingEnabled(): Boolean {
        return isGPSTrackingEnabled
    }

    /**
     * Function to stop using GPS provider
     */
    fun stopUsingGPS() {
        // locationManager must have been assigned by initialization, otherwise this lateinit
        // access throws.
        locationManager.removeUpdates(this@GPSTracker)
    }

    /**
     * Function to handle on/ off dialog and will redirect to settings screen
     */
    fun showSettingsAlert() {
        // Errors from building or showing the dialog are logged, not thrown.
        try {
            val alertDialog = AlertDialog.Builder(mContext)

            // Setting Dialog Title
            alertDialog.setTitle("GPS Alert")

            // Setting Dialog Message
            alertDialog.setMessage("Please Turn ON GPS")

            // On pressing Settings button
            alertDialog.setPositiveButton(
                "Settings"
            ) { dialog, which ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                mContext!!.startActivity(intent)
            }

            // on pressing cancel button
            alertDialog.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }

            // Showing Alert Message
            alertDialog.show()
        } catch (e: Exception) {
            val message =
                "[Exception in GPSTracker:showSettingsAlert] [" + e.localizedMessage + "]"
            MyApplication.getInstance().utils.writeLogFile(
                "GPSTracker",
                message.trimIndent()
            )
        }
    }

    /**
     * Function to get Geocoder addresses listing
     * @return List of Address objects
     */
    private val geocoderAddress: List<Address>?
        private get() {
            // A non-null location is required, but the lookup uses the latitude and longitude
            // fields. Locale.ENGLISH gives English place names whatever the device locale.
            if (location != null) {
                val geocoder = Geocoder(mContext, Locale.ENGLISH)
                try {
                    return geocoder.getFromLocation(
                        latitude,
                        longitude,
                        geocoderMaxResults
                    )
                } catch (e: IOException) {
                    // Only IOException is caught here. Any other geocoder exception reaches the
                    // caller.
                    Log.e(
                        tag,
                        "Impossible to connect to Geocoder",
                        e
                    )

                    val message =
                        "[Exception in GPSTracker:getGeocoderAddress] [" + e.localizedMessage + "]"
                    MyApplication.getInstance().utils.writeLogFile(
                        "GPSTracker",
                        message.trimIndent()
                    )
                }
            }
            return null
        }

    /**
     * Function to get address line
     * @return address line
     */
    val addressLine: String
        get() {
            // Gives an empty string when there is no fix or no match.
            var addressLine: String = ""
            val address = geocoderAddress
            if (address != null && address.isNotEmpty()) {
                // A single address line
                addressLine = address[0].getAddressLine(0
                )
            }
            return addressLine
        }

    /**
     * Function to get locality
     * @return locality
     */
    private val locality: String?
        private get() {
            // Gives null when there is no fix or no match.
            var locality: String? = null
            val address = geocoderAddress
            if (address != null && address.isNotEmpty()) {
                // A single address locality
                locality = address[0].locality
            }
            return locality
        }

    /**
     * Function to get Country name
     * @return country name
     */
    private val countryName: String?
        private get() {
            var countryName: String? = null
            val address = geocoderAddress
            if (address != null && address.isNotEmpty()) {
                // A single country name
                countryName = address[0].countryName
            }
            return countryName
        }

    /**
     * Each new fix replaces the location field, which the coordinate and geocoder getters read.
     */
    override fun onLocationChanged(location: Location) {
        try {
            this.location = location
            latitude = location.latitude
            longitude = location.longitude
        } catch (e: Exception) {
            val message =
                "[Exception in GPSTracker:onLocationChanged] [" + e.localizedMessage + "]"
            MyApplication.getInstance().utils.writeLogFile(
                "GPSTracker",
                message.trimIndent()
            )
        }
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    // Start location tracking once all fields are set
    init {
        // Property initializers run in declaration order, so this block must stay last. If it ran
        // earlier, minimumTimeForUpdates and the distance limit would still be 0 when updates are
        // requested.
        initialization()
    }
}
