/*
 * Serializable user profile in which only name and email are required, and the JSON key is_manager
 * defaults to false when absent.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MobileUser(
    val name: String,
    val email: String,
    val role: String? = null,
    @SerialName("is_manager") val isManager: Boolean = false,
    val tenant: MobileTenant? = null,
    val worker: MobileWorker? = null
)
