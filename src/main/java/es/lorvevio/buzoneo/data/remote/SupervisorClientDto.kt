package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * Cliente visto por el supervisor.
 *
 * [id] se lee y escribe con [FlexibleStringSerializer] en lugar de String crudo.
 */
@Serializable
data class SupervisorClientDto(
    @Serializable(with = FlexibleStringSerializer::class) val id: String,
    val name: String
)
