package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resumen agregado en vivo de una campaña.
 */
@Serializable
data class CampaignLiveSummaryDto(
    @SerialName("covered_percent") val coveredPercent: Double = 0.0,
    @SerialName("online_workers") val onlineWorkers: Int = 0,
    @SerialName("worker_count") val workerCount: Int = 0,
    @SerialName("photo_count") val photoCount: Int = 0,
    @SerialName("battery_percent") val batteryPercent: Int? = null,
    @SerialName("route_count") val routeCount: Int = 0,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("distance_km") val distanceKm: Double = 0.0,
    @SerialName("mode") val mode: String = "campaign",
    @SerialName("worker_breakdown") val workerBreakdown: List<CampaignWorkerProgressDto> = emptyList()
)
