// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** Where the camera is asked to go: a target with a zoom, or bounds with a padding in px. */
data class CameraUpdate(
    val target: LatLng? = null,
    val zoom: Double? = null,
    val bounds: LatLngBounds? = null,
    val padding: Int = 0,
)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(target = latLng, zoom = zoom)

    /**
     * Only records the bounds and padding; MapLibre fits them to the map's size when applied.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate(bounds = bounds, padding = padding)
}
