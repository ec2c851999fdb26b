package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MeetingPointItem(
    private val state: MainUiState,
    private val openFreeMapVisible: () -> Unit,
    private val onAcknowledgeMeetingPoint: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The map button always opens the free map, even when a campaign is active.
        MeetingPointScreen(
            meetingPoint = state.meetingPoint,
            onOpenMap = openFreeMapVisible,
            onAcknowledge = onAcknowledgeMeetingPoint
        )
    }
}
