// A plain stand-in for MapLibre's Android SDK, because its native renderer (Android .so files)
// can't load on a JVM. Only the members the app's map code calls.
package org.maplibre.android.style.sources

/** A source with its GeoJSON text, kept as given. */
class GeoJsonSource(val id: String, val geoJson: String)
