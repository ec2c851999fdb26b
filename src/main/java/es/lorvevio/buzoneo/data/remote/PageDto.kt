/*
 * Wraps a JSON response whose items sit in a data array.
 */
package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PageDto<T>(
    val data: List<T>,
)
