/*
 * Deserializes one worker; id is read through FlexibleStringSerializer, and a missing devices
 * field becomes an empty list.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorWorkerDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val name: String,
    val role: String,
    val devices: List<SupervisorDeviceDto> = emptyList(),
)
