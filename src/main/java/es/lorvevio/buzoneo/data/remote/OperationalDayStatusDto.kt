/*
 * Holds one day's operational status decoded from JSON, mapping snake_case keys to properties.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults, so a missing status decodes as "open".
 */
@Serializable
data class OperationalDayStatusDto(
    val date: String? = null,
    val status: String = "open",
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("reopened_at") val reopenedAt: String? = null,
    @SerialName("daily_close_time") val dailyCloseTime: String? = null,
    val message: String? = null,
)
