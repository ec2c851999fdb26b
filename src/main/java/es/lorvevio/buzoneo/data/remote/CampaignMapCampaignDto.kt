package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * The campaign a map belongs to; the id "free" marks the free-tracking map.
 */
@Serializable
data class CampaignMapCampaignDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
)
