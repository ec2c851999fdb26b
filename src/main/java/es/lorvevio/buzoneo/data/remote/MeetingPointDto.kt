/*
 * Holds one meeting point decoded from JSON: title, coordinates and acknowledgement and arrival
 * flags.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys left out of the JSON take the defaults shown here.
 */
@Serializable
data class MeetingPointDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val title: String,
    val message: String? = null,
    val latitude: Double,
    val longitude: Double,
    val acknowledged: Boolean = false,
    val arrived: Boolean = false,
    @SerialName("arrival_radius_meters") val arrivalRadiusMeters: Double? = null,
)
