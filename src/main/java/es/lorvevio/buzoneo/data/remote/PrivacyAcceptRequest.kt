/*
 * Request body naming the accepted privacy policy version, serialized under the JSON key
 * policy_version.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyAcceptRequest(
    @SerialName("policy_version") val policyVersion: String
)
