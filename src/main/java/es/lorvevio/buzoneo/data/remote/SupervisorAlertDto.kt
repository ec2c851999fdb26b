/*
 * Decodes one supervisor alert; the id passes through FlexibleStringSerializer, and message may be
 * null or absent.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorAlertDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val type: String,
    val severity: String,
    val title: String,
    val message: String? = null,
)
