// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.geometry

/** A position in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** The box spanning the positions it was built from. */
data class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>): Builder = apply { points.addAll(latLngs) }

        /**
         * One point gives a zero-size box and none throws NoSuchElementException, while MapLibre
         * demands at least two points.
         */
        fun build(): LatLngBounds = LatLngBounds(
            points.minOf { it.latitude },
            points.minOf { it.longitude },
            points.maxOf { it.latitude },
            points.maxOf { it.longitude },
        )
    }
}
