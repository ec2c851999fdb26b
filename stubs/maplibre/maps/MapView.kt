// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout

/** Called with the view's map once it is ready. */
fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/**
 * An empty Android view that owns one [MapLibreMap]. The lifecycle calls do nothing; getMapAsync
 * hands over the map at once.
 */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()

    /**
     * These do nothing here, while the real view needs them to create and free its native
     * renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}
