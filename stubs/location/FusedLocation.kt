/*
 * Plain stand-in for Google Play services' fused location provider (com.google.android.gms.location),
 * because Play services and a GPS device can't run here. It holds only the members
 * TrackingForegroundService calls and hands each request on to android.location.LocationManager's
 * GPS provider, so a location set through Robolectric's ShadowLocationManager reaches the callback.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)

    /** The fastest rate and the minimum distance become LocationManager's minimum time and distance. */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        // Returns nothing, where the real client returns a Task that reports whether the request
        // succeeded.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            callback.listener,
            looper
        )
    }

    /**
     * Returns nothing here, while the real client returns a Task.
     */
    fun removeLocationUpdates(callback: LocationCallback) {
        manager.removeUpdates(callback.listener)
    }
}

/** The priority is kept only for the call's shape: every request goes to the GPS provider. */
class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun build() = LocationRequest(minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

abstract class LocationCallback {
    /**
     * Each result here holds exactly one location, while the real provider may batch several.
     */
    internal val listener = LocationListener { location -> onLocationResult(LocationResult(listOf(location))) }

    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult internal constructor(val locations: List<Location>)
