/*
 * Serializable worker record; every field is optional, and id decodes through
 * FlexibleNullableStringSerializer.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MobileWorker(
    @Serializable(with = FlexibleNullableStringSerializer::class) val id: String? = null,
    val name: String? = null,
    val role: String? = null
)
