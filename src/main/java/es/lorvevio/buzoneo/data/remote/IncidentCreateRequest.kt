/*
 * Holds the fields sent to create an incident for a campaign, serialized with
 * kotlinx.serialization.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * campaignId is written under the key campaign_id, and the coordinates default to null when no
 * location is passed.
 */
@Serializable
data class IncidentCreateRequest(
    @SerialName("campaign_id") val campaignId: String,
    val type: String,
    val severity: String,
    val text: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
