/*
 * Renders a form card for creating a campaign, bound to state holders that the caller owns and
 * passes in. Each text field writes its edits straight into its MutableState, and the client and
 * worker pickers get their holders so they can update them the same way. Pressing the button reads
 * the current values, normalises them and hands them to the onCreateCampaign callback. Only part
 * of the form is reset after that. The button stays disabled while the name is blank.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

/**
 * Keeps no state of its own. Every MutableState is shared with the caller, which sees each edit
 * and each reset made here and can prefill or clear the form itself.
 */
internal class CampaignCreationItem(
    private val onCreateCampaign: (
        name: String,
        clientId: String?,
        startsAt: String?,
        endsAt: String?,
        instructions: String?,
        workerIds: List<String>
    ) -> Unit,
    private val campaignName: MutableState<String>,
    private val state: MainUiState,
    private val campaignClientId: MutableState<String?>,
    private val campaignStartsAt: MutableState<String>,
    private val campaignEndsAt: MutableState<String>,
    private val campaignInstructions: MutableState<String>,
    private val workers: List<SupervisorWorkerDto>,
    private val selectedCampaignWorkerIds: MutableState<Set<String>>,
) {
    /**
     * The opt-in is required because FlowRow belongs to Compose's experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        item: LazyItemScope
    ) {
        CardBlock(
            title = "Crear campaña",
            content = {
                Text(
                    text = "Alta rápida para campaña operativa. Las zonas detalladas se pueden completar después desde el planificador web.",
                    color = Muted,
                    fontSize = 13.sp
                )
                OutlinedTextField(
                    value = campaignName.value,
                    onValueChange = { campaignName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre de la campaña") },
                    singleLine = true
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The client id is null when no client is chosen. It is not cleared after
                    // submit, so the next campaign reuses it.
                    SupervisorClientButtons(
                        state = state,
                        campaignClientId = campaignClientId
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both date fields use weight 1, so they split the row's width equally after
                    // the 8 dp gap. Their text is free-form and is not parsed or validated here.
                    OutlinedTextField(
                        value = campaignStartsAt.value,
                        onValueChange = { campaignStartsAt.value = it },
                        modifier = Modifier.weight(1.0f),
                        label = { Text("Inicio") },
                        singleLine = true
                    )
                    // The end value is never compared with the start. Each one becomes null on its
                    // own when blank, and a non-blank value is passed exactly as typed, without
                    // trimming.
                    OutlinedTextField(
                        value = campaignEndsAt.value,
                        onValueChange = { campaignEndsAt.value = it },
                        modifier = Modifier.weight(1.0f),
                        label = { Text("Fin") },
                        singleLine = true
                    )
                }
                OutlinedTextField(
                    value = campaignInstructions.value,
                    onValueChange = { campaignInstructions.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Instrucciones") },
                    minLines = 2
                )
                Text(
                    text = "Asignar repartidores",
                    color = Ink,
                    fontWeight = FontWeight.SemiBold
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The selected ids are kept as a Set, so an id cannot be chosen twice, and
                    // they become a list only on submit. The list's order follows the set's
                    // iteration order, not the order shown on screen.
                    SupervisorWorkerButtons(
                        workers = workers,
                        selectedCampaignWorkerIds = selectedCampaignWorkerIds
                    )
                }
                Button(
                    onClick = onCreateClick(
                        campaignName = campaignName,
                        campaignClientId = campaignClientId,
                        campaignStartsAt = campaignStartsAt,
                        campaignEndsAt = campaignEndsAt,
                        campaignInstructions = campaignInstructions,
                        selectedCampaignWorkerIds = selectedCampaignWorkerIds
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !campaignName.value.isBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Blue
                    )
                ) {
                    // The onClick lambda is rebuilt on each recomposition but reads every .value
                    // only when pressed, so it submits what the fields hold at click time. After
                    // submitting, start, end, client and worker selection stay set for the next
                    // campaign. The name is trimmed, so "  Ruta Norte " is sent as "Ruta Norte". A
                    // name of only spaces keeps the button disabled.
                    Text("Crear campaña")
                }
            }
        )
    }

    // Blank optional fields are sent as null; name and instructions are cleared after submitting.
    private fun onCreateClick(
        campaignName: MutableState<String>,
        campaignClientId: MutableState<String?>,
        campaignStartsAt: MutableState<String>,
        campaignEndsAt: MutableState<String>,
        campaignInstructions: MutableState<String>,
        selectedCampaignWorkerIds: MutableState<Set<String>>
    ): () -> Unit = {
        onCreateCampaign(
            campaignName.value.trim(),
            campaignClientId.value,
            campaignStartsAt.value.takeIf { !it.isBlank() },
            campaignEndsAt.value.takeIf { !it.isBlank() },
            campaignInstructions.value.takeIf { !it.isBlank() },
            selectedCampaignWorkerIds.value.toList()
        )
        campaignName.value = ""
        campaignInstructions.value = ""
    }
}
