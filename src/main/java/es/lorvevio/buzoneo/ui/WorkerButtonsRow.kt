/*
 * Draws one toggle button per worker in a flow row, reflecting and editing a caller-owned set of
 * selected worker ids. Each button derives selected from that set during composition. A click
 * writes a new set into the MutableState, which recomposes the readers so the button switches
 * between the selected colors and the default ones.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class WorkerButtonsRow(
    private val workers: List<SupervisorWorkerDto>,
    private val selectedWorkerIds: MutableState<Set<String>>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        workers.forEach { worker ->
            val selected = worker.id in selectedWorkerIds.value
            Button(
                onClick = { toggleWorker(selected, worker, selectedWorkerIds) },
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) Green else Color(0xFFEFF6FF),
                    contentColor = if (selected) Color.White else Ink,
                ),
            ) {
                // Long names are cut to one line with an ellipsis, so each button stays one text
                // line tall.
                Text(worker.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }

    // Adds the worker to the selection or removes it when already selected.
    private fun toggleWorker(selected: Boolean, worker: SupervisorWorkerDto, selectedWorkerIds: MutableState<Set<String>>) {
        // Builds a new set instead of mutating the old one, so the state sees a changed value. For
        // example, with {a, b}, clicking selected b gives {a}, and clicking unselected c gives {a,
        // b, c}.
        selectedWorkerIds.value =
            if (selected) {
                selectedWorkerIds.value - worker.id
            } else {
                selectedWorkerIds.value + worker.id
            }
    }
}
