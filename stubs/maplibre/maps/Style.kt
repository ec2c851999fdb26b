// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * A style's JSON with the sources and layers added to it, in memory and in order. As in MapLibre,
 * adding an id that is already there throws, and removing a missing one returns false.
 */
class Style(val json: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var json: String = ""
            private set

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    /** Sources by id, in the order they were added. */
    val sources = linkedMapOf<String, GeoJsonSource>()

    /** Layers by id, in drawing order (the last is on top). */
    val layers = linkedMapOf<String, Layer>()

    fun addSource(source: GeoJsonSource) {
        // check throws IllegalStateException, where MapLibre throws CannotAddSourceException and,
        // for layers, CannotAddLayerException.
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    fun removeSource(id: String): Boolean = sources.remove(id) != null

    fun removeLayer(id: String): Boolean = layers.remove(id) != null
}
