/*
 * JSON body for creating a report archive; campaignId and reportDate use snake_case keys, and
 * campaignId defaults to null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportArchiveCreateRequest(
    val scope: String,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("report_date") val reportDate: String,
)
