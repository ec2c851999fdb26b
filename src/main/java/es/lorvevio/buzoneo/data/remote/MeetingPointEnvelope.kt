/*
 * Wraps one meeting point under a data key; a missing key decodes as null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MeetingPointEnvelope(
    val data: MeetingPointDto? = null,
)
