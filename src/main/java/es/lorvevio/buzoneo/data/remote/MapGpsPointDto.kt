/*
 * Holds one GPS point for map display, as decoded from a JSON payload whose snake_case keys are
 * mapped to Kotlin property names by the SerialName annotations. The identifier fields go through
 * the custom flexible serializers rather than the default String handling.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, latitude and longitude must be present. Any other missing key decodes to its default:
 * null for optional values, false for most flags, and true for acceptedForRoute. The
 * deliverySessionId and sessionId fields are read from separate keys and kept apart. The
 * recordedAt timestamp stays an unparsed string.
 */
@Serializable
data class MapGpsPointDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    @SerialName("worker_id") @Serializable(with = FlexibleNullableStringSerializer::class) val workerId: String? = null,
    @SerialName("worker_name") val workerName: String? = null,
    @SerialName("worker_color") val workerColor: String? = null,
    @SerialName("delivery_session_id") @Serializable(with = FlexibleNullableStringSerializer::class) val deliverySessionId: String? = null,
    @SerialName("session_id") @Serializable(with = FlexibleNullableStringSerializer::class) val sessionId: String? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val heading: Double? = null,
    @SerialName("accepted_for_route") val acceptedForRoute: Boolean = true,
    @SerialName("route_break") val routeBreak: Boolean = false,
    @SerialName("route_break_reason") val routeBreakReason: String? = null,
    @SerialName("speed_m_s") val speedMps: Double? = null,
    @SerialName("movement_mode") val movementMode: String? = null,
    @SerialName("vehicle_confirmed") val vehicleConfirmed: Boolean = false,
    @SerialName("matched_to_zone") val matchedToZone: Boolean = false,
    @SerialName("outside_zone") val outsideZone: Boolean = false,
    @SerialName("distance_to_zone_meters") val distanceToZoneMeters: Double? = null,
    @SerialName("event_type") val eventType: String? = null,
    @SerialName("device_status") val deviceStatus: String? = null,
    @SerialName("is_stale_segment") val isStaleSegment: Boolean = false,
    @SerialName("recorded_at") val recordedAt: String? = null,
)
