package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One queued GPS point as sent in a batch or as the live location.
 */
@Serializable
data class GpsPointDto(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val altitude: Double? = null,
    val speed: Double? = null,
    val heading: Double? = null,
    @SerialName("battery_level") val batteryLevel: Int? = null,
    val provider: String? = null,
    @SerialName("connection_status") val connectionStatus: String? = null,
    @SerialName("is_mocked") val isMocked: Boolean = false,
    @SerialName("recorded_at") val recordedAt: String,
)
