package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/** Respuesta del backend a un lote de puntos GPS. */
@Serializable
data class GpsBatchResponse(
    val accepted: Int = 0,
    val ignored: Boolean = false,
    val reason: String? = null
)
