/*
 * Holds one zone decoded from JSON by kotlinx.serialization, keeping its geometry as an untyped
 * JsonElement.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Keys missing from the JSON take defaults: geojson becomes JsonNull, status null,
 * progress_percent 0.0.
 */
@Serializable
data class ZoneDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    val type: String,
    val geojson: JsonElement = JsonNull,
    val status: String? = null,
    @SerialName("progress_percent") val progressPercent: Double = 0.0,
)
