package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Repartidor mostrado en el mapa con su última ubicación registrada;
// los campos opcionales quedan a null si no vienen en la respuesta.
@Serializable
data class MapWorkerDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String,
    val name: String,
    val color: String? = null,
    @SerialName("last_recorded_at")
    val lastRecordedAt: String? = null,
    @SerialName("battery_level")
    @Serializable(with = FlexibleNullableIntSerializer::class)
    val batteryLevel: Int? = null,
    @SerialName("connection_status")
    val connectionStatus: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val heading: Double? = null,
)
