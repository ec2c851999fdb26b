/*
 * Decodes one worker's distance and percentage figures from snake_case JSON; absent numbers
 * default to zero.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignWorkerProgressDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    @SerialName("distance_meters")
    val distanceMeters: Double = 0.0,
    @SerialName("distance_km")
    val distanceKm: Double = 0.0,
    @SerialName("contribution_percent")
    val contributionPercent: Double = 0.0,
    @SerialName("covered_percent")
    val coveredPercent: Double = 0.0,
)
