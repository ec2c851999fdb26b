/*
 * JSON reply holding a command name and an integer issued count.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupervisorCommandResponse(
    val issued: Int,
    val command: String
)
