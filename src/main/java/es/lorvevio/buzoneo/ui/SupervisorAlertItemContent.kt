/*
 * Draws one alert row of a lazy list by casting the item at the index to an alert and showing it
 * as a red notice.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.SupervisorAlertDto

internal class SupervisorAlertItemContent(
    private val items: List<*>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index] as SupervisorAlertDto
        // A null message leaves the text ending in a colon and a space.
        Notice(dto.title + ": " + (dto.message ?: ""), Red)
    }
}
