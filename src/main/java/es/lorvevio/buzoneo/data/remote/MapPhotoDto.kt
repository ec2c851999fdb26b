package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A photo on the map; every key may be missing, and one without a position is not drawn.
 */
@Serializable
data class MapPhotoDto(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val note: String? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    val url: String? = null,
)
