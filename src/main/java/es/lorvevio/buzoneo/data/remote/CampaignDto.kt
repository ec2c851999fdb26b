/*
 * Holds one campaign decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties; missing optional fields fall back to null, 0.0 or an empty zone list.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, service_type and status lack defaults, so decoding fails when any of them is
 * absent.
 */
@Serializable
data class CampaignDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    val client: MobileCampaignClient? = null,
    @SerialName("service_type")
    val serviceType: String,
    val status: String,
    @SerialName("starts_at")
    val startsAt: String? = null,
    @SerialName("ends_at")
    val endsAt: String? = null,
    @SerialName("worker_instructions")
    val workerInstructions: String? = null,
    @SerialName("progress_percent")
    val progressPercent: Double = 0.0,
    val zones: List<ZoneDto> = emptyList(),
)
