package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Incidente para el mapa. El id se deserializa como String vía
 * [FlexibleStringSerializer]. Las coordenadas son nullables.
 */
@Serializable
data class MapIncidentDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val severity: String? = null,
    val status: String? = null,
    val text: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
)
