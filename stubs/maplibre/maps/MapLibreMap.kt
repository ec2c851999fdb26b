// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

/** The gesture and decoration switches; they are only kept. */
class UiSettings {
    var isCompassEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isDoubleTapGesturesEnabled = true
    var isQuickZoomGesturesEnabled = true
}

/**
 * Keeps the style, zoom limits, click listeners and the last camera move in memory. [click] plays
 * a tap at a position through the listeners, as a touch on the real map would.
 */
class MapLibreMap {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    var minZoom = 0.0
        private set
    var maxZoom = 25.5
        private set

    /** The style set last; null until setStyle. */
    var style: Style? = null
        private set

    /** The last camera move given to easeCamera, with its duration in ms. */
    var camera: CameraUpdate? = null
        private set
    var cameraDurationMs = 0
        private set

    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun setMinZoomPreference(zoom: Double) { minZoom = zoom }
    fun setMaxZoomPreference(zoom: Double) { maxZoom = zoom }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners.add(listener) }

    /** Loads the builder's style and calls back at once with it. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        // MapLibre loads the style asynchronously and calls back later, but here the callback runs
        // before setStyle returns.
        val loaded = Style(builder.json)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    /**
     * Only records the move, which the real map animates over durationMs.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) {
        camera = update
        cameraDurationMs = durationMs
    }

    /** Offers a tap to the listeners in order until one consumes it; returns whether one did. */
    fun click(point: LatLng): Boolean = clickListeners.any { it.onMapClick(point) }
}
