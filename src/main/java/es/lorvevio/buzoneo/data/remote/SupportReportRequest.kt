/*
 * Serializable support message payload with an optional context map, empty by default, whose
 * values may be null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportReportRequest(
    val message: String,
    val context: Map<String, String?> = emptyMap(),
)
