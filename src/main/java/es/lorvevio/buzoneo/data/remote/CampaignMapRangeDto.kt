/*
 * Decodes a from/to range from snake_case JSON; a missing key leaves that end null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CampaignMapRangeDto(
    @SerialName("from_at")
    val fromAt: String? = null,
    @SerialName("to_at")
    val toAt: String? = null,
)
