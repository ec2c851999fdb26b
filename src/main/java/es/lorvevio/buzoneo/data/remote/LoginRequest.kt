/*
 * Login credentials sent as a request body, serialized with kotlinx.serialization.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * deviceName is written under the key device_name.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
)
