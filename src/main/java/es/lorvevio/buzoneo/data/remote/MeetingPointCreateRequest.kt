/*
 * Serializable request body holding a latitude and longitude, an optional title and message, and a
 * list of worker IDs.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Worker IDs use the JSON key "worker_ids", and they default to an empty list when not given.
 */
@Serializable
data class MeetingPointCreateRequest(
    val latitude: Double,
    val longitude: Double,
    val title: String? = null,
    val message: String? = null,
    @SerialName("worker_ids") val workerIds: List<String> = emptyList()
)
