/*
 * Serializable id and name pair; id is decoded through FlexibleNullableStringSerializer, and
 * missing keys decode as null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MobileCampaignClient(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
)
