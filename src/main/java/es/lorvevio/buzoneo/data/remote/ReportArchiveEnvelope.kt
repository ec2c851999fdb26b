/*
 * Decodes a report archive response whose payload sits under a required data key.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportArchiveEnvelope(
    val data: ReportArchiveDto,
)
