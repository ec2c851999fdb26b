/*
 * Holds a decoded campaign map payload: one campaign, plus an optional range, summary, map layer
 * lists and update time.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only campaign must be present. An absent list key decodes as an empty list, an absent object as
 * null, and updatedAt is read from "updated_at".
 */
@Serializable
data class CampaignMapDto(
    val campaign: CampaignMapCampaignDto,
    val range: CampaignMapRangeDto? = null,
    val summary: CampaignLiveSummaryDto? = null,
    val zones: List<ZoneDto> = emptyList(),
    val segments: List<MapTrackSegmentDto> = emptyList(),
    val gps: List<MapGpsPointDto> = emptyList(),
    val workers: List<MapWorkerDto> = emptyList(),
    val photos: List<MapPhotoDto> = emptyList(),
    val incidents: List<MapIncidentDto> = emptyList(),
    @SerialName("updated_at") val updatedAt: String? = null
)
