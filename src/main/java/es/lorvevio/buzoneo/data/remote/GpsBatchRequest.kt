package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Petición de lote de puntos GPS. `device_identifier` es obligatorio en el JSON aunque admite null. */
@Serializable
data class GpsBatchRequest(
    @SerialName("device_identifier")
    val deviceIdentifier: String?,
    @SerialName("campaign_id")
    val campaignId: String? = null,
    @SerialName("app_version")
    val appVersion: String? = null,
    @SerialName("app_version_code")
    val appVersionCode: Int? = null,
    val points: List<GpsPointDto>
)
