package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One track segment of a worker's session. Its positions come either as points or as [lng, lat]
 * coordinates; every key may be missing.
 */
@Serializable
data class MapTrackSegmentDto(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val points: List<MapGpsPointDto> = emptyList(),
    @SerialName("worker_id") @Serializable(with = FlexibleNullableStringSerializer::class) val workerId: String? = null,
    @SerialName("worker_name") val workerName: String? = null,
    @SerialName("worker_color") val workerColor: String? = null,
    @SerialName("delivery_session_id") @Serializable(with = FlexibleNullableStringSerializer::class) val deliverySessionId: String? = null,
    val coordinates: List<List<Double>> = emptyList(),
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("last_point_at") val lastPointAt: String? = null,
    @SerialName("start_latitude") val startLatitude: Double? = null,
    @SerialName("start_longitude") val startLongitude: Double? = null,
    @SerialName("end_latitude") val endLatitude: Double? = null,
    @SerialName("end_longitude") val endLongitude: Double? = null,
)
