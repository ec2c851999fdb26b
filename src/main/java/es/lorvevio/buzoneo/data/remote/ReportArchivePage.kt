/*
 * Holds one decoded page of archive entries; a missing data field decodes as an empty list.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReportArchivePage(
    val data: List<ReportArchiveDto> = emptyList(),
)
