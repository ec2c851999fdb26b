/*
 * Lays out the supervisor's client chips in a flow row. One outlined chip clears the choice, and
 * one pill-shaped chip per client selects that client. The selection is the single id held in the
 * caller's campaignClientId state, so only one client can be picked at a time. Reading that state
 * here means Compose redraws the chips with the new highlight after every tap.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SupervisorClientButtons(
  state: MainUiState,
  campaignClientId: MutableState<String?>,
) {
  // Clears the client selection
  OutlinedButton(onClick = { campaignClientId.value = null }, shape = RoundedCornerShape(999.dp), content = {
      SupervisorClientOutlinedLabel(campaignClientId)
  })
  for (client in state.supervisorClients) {
    // Compares by id, so while the selection is null no client chip is highlighted.
    val selected: Boolean = campaignClientId.value == client.id
    Button(onClick = { campaignClientId.value = client.id }, shape = RoundedCornerShape(999.dp), colors =
        ButtonDefaults.buttonColors(containerColor = if (selected) Blue else Color(0xFFEFF6FF), contentColor = if (selected) Color.White else Ink), content = {
        SupervisorClientButtonLabel(client)
    })
  }
}
