package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.MeetingPointDto

internal class MeetingPointItem(private val point: MeetingPointDto, private val openFreeMapVisible: () -> Unit, private val onAcknowledgeMeetingPoint: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both callbacks are forwarded as given; this item holds no state of its own.
        MeetingPointActiveCard(point = point, openFreeMapVisible = openFreeMapVisible, onAcknowledgeMeetingPoint = onAcknowledgeMeetingPoint)
    }

}
