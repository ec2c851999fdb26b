/*
 * Shows a worker's name as a one-line button label, cut off with an ellipsis when there isn't
 * room.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

@Composable
internal fun RowScope.SupervisorWorkerButtonLabel(
  worker: SupervisorWorkerDto,
) {
  Text(text = worker.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
