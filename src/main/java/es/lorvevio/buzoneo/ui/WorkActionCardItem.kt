/*
 * Lazy-list item that draws the action card, passing the UI state and the start, stop, free-map
 * and refresh callbacks through unchanged; the list scope goes unused.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkActionCardItem(
    private val state: MainUiState,
    private val onStartFree: () -> Unit,
    private val onStopTracking: () -> Unit,
    private val openFreeMapVisible: () -> Unit,
    private val onRefreshCampaigns: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ActionCard(state, onStartFree, onStopTracking, openFreeMapVisible, onRefreshCampaigns)
    }
}
