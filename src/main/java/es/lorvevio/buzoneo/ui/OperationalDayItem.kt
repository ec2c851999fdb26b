/*
 * Puts the operational-day card in a lazy list, passing the UI state and the close-day and
 * reopen-day callbacks to OperationalDayCard unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OperationalDayItem(
    private val state: MainUiState,
    private val onCloseDay: () -> Unit,
    private val onReopenDay: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        OperationalDayCard(state, onCloseDay, onReopenDay)
    }
}
