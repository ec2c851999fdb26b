/*
 * Same shape as MobileCampaignClient: nullable id and name, with missing keys decoding to null.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MobileTenant(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
)
