/*
 * Holds one device record decoded from remote JSON with kotlinx.serialization, mapping snake_case
 * keys to properties through SerialName.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; other fields become null when their key is missing, and id and batteryLevel
 * are read by custom serializers.
 */
@Serializable
data class SupervisorDeviceDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    @SerialName("battery_level")
    @Serializable(with = FlexibleNullableIntSerializer::class)
    val batteryLevel: Int? = null,
    @SerialName("tracking_status")
    val trackingStatus: String? = null,
    @SerialName("last_seen_at")
    val lastSeenAt: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
