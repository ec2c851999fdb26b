// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android

import android.content.Context

/** Stand-in for the SDK's entry point; there is nothing to initialise. */
class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /**
         * The context is ignored here; the real SDK initialises with it.
         */
        @JvmStatic
        fun getInstance(context: Context): MapLibre = instance
    }
}
