package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The pending commands for this device; a missing "data" key decodes as an empty list.
 */
@Serializable
data class DeviceCommandPage(
    val data: List<DeviceCommandDto> = emptyList(),
)

/**
 * A supervisor's command: "start_campaign" (with campaignId), "start_free" or "finish_distribution".
 */
@Serializable
data class DeviceCommandDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val command: String,
    @SerialName("campaign_id") @Serializable(with = FlexibleNullableStringSerializer::class) val campaignId: String? = null,
)
