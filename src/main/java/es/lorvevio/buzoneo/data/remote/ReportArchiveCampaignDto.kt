/*
 * Decodes a campaign entry from report-archive JSON; a missing status field decodes as null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportArchiveCampaignDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    val status: String? = null,
)
