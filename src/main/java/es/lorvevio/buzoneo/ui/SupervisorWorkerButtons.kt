/*
 * Renders one pill-shaped toggle chip per worker in a flow row, so several workers can be selected
 * at once. The chosen ids live in a set held by the caller's state. Each tap swaps in a new set
 * rather than changing the old one, so Compose sees the change and redraws the chips.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SupervisorWorkerButtons(
  workers: List<SupervisorWorkerDto>,
  selectedCampaignWorkerIds: MutableState<Set<String>>,
) {
  for (worker in workers) {
    // The click handler captures this value when the chip is drawn, so each tap toggles based on
    // the state the chip is currently showing.
    val selected: Boolean = selectedCampaignWorkerIds.value.contains(worker.id)
    Button(onClick = {
      // Toggles the worker in the selection
      selectedCampaignWorkerIds.value = if (selected) {
        selectedCampaignWorkerIds.value - worker.id
      } else {
        selectedCampaignWorkerIds.value + worker.id
      }
    }, shape = RoundedCornerShape(999.dp), colors =
        ButtonDefaults.buttonColors(containerColor = if (selected) Green else Color(0xFFEFF6FF), contentColor = if (selected) Color.White else Ink), content = {
        SupervisorWorkerButtonLabel(worker)
    })
  }
}
