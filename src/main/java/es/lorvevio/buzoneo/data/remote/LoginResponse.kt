/*
 * Models a login reply as a token together with the signed-in user.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so a reply missing either key fails to deserialize.
 */
@Serializable
data class LoginResponse(
    val token: String,
    val user: MobileUser,
)
