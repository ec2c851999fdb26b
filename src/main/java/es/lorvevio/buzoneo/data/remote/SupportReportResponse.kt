/*
 * Serializable reply whose missing fields decode to status "received" and a null message.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportReportResponse(
    val status: String = "received",
    val message: String? = null,
)
