/*
 * Provides three lazy-list items for meeting points. MeetingPointItem is the supervisor's form: it
 * hands caller-owned MutableState holders for the selected workers, title, message, coordinates
 * and location feedback to MeetingPointContent inside a CardBlock. The item itself keeps no state,
 * and every edit lands in those holders. WorkerMeetingPointItem shows whatever point MainUiState
 * holds, while ActiveMeetingPointItem shows one given point; both forward the same map and
 * acknowledge callbacks.
 */
package es.lorvevio.buzoneo.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import es.lorvevio.buzoneo.data.remote.MeetingPointDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

/**
 * Latitude and longitude are held as String states, but onSendMeetingPoint takes Double values, so
 * the conversion from text happens outside this class.
 */
internal class MeetingPointItem(
    private val context: Context,
    private val workers: List<SupervisorWorkerDto>,
    private val selectedWorkerIds: MutableState<Set<String>>,
    private val pointTitle: MutableState<String>,
    private val pointMessage: MutableState<String>,
    private val latitude: MutableState<String>,
    private val longitude: MutableState<String>,
    private val locationFeedback: MutableState<String>,
    private val onSendMeetingPoint: (Double, Double, String, String, List<String>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardBlock("Punto de encuentro") {
            MeetingPointContent(
                context = context,
                workers = workers,
                selectedWorkerIds = selectedWorkerIds,
                pointTitle = pointTitle,
                pointMessage = pointMessage,
                latitude = latitude,
                longitude = longitude,
                locationFeedback = locationFeedback,
                onSendMeetingPoint = onSendMeetingPoint,
            )
        }
    }
}

/**
 * Worker list item for the meeting point the supervisor sent; the point may be null.
 */
internal class WorkerMeetingPointItem(
    private val state: MainUiState,
    private val openFreeMapVisible: () -> Unit,
    private val onAcknowledgeMeetingPoint: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MeetingPointScreen(
            meetingPoint = state.meetingPoint,
            onOpenMap = openFreeMapVisible,
            onAcknowledge = onAcknowledgeMeetingPoint
        )
    }
}

/**
 * Unlike WorkerMeetingPointItem, this takes a non-null point directly instead of reading it from
 * MainUiState, so the caller must already have a point to build it.
 */
internal class ActiveMeetingPointItem(private val point: MeetingPointDto, private val openFreeMapVisible: () -> Unit, private val onAcknowledgeMeetingPoint: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MeetingPointActiveCard(point = point, openFreeMapVisible = openFreeMapVisible, onAcknowledgeMeetingPoint = onAcknowledgeMeetingPoint)
    }

}
