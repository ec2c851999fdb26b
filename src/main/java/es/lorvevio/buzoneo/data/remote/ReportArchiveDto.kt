/*
 * Holds one archived report as decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys such as report_date onto camelCase properties.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, title, scope and status are required, and decoding fails if one is missing. The other
 * keys may be absent and fall back to their defaults. The summary map keeps its values as raw
 * JsonElement trees, and id is read through FlexibleStringSerializer.
 */
@Serializable
data class ReportArchiveDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val title: String,
    val scope: String,
    val status: String,
    @SerialName("report_date") val reportDate: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("expires_today") val expiresToday: Boolean = false,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("downloaded_at") val downloadedAt: String? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val filename: String? = null,
    val campaign: ReportArchiveCampaignDto? = null,
    val summary: Map<String, JsonElement> = emptyMap(),
)
