/*
 * Routes a campaign picked from a list: it either parks it in shared Compose state for an
 * instructions step or starts it at once by id.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.MutableState

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class CampaignSelectedHandler(
    private val onStartCampaign: (String) -> Unit,
    private val pendingInstructionCampaign: MutableState<CampaignDto?>
) : (CampaignDto) -> Unit {
    override fun invoke(selectedCampaign: CampaignDto) {
        // Instructions made only of whitespace count as none, so that campaign starts straight
        // away.
        val instructions = selectedCampaign.workerInstructions
        // Campaigns with worker instructions are held back until the instructions are shown
        if (!instructions.isNullOrBlank()) {
            pendingInstructionCampaign.value = selectedCampaign
        } else {
            onStartCampaign(selectedCampaign.id)
        }
    }
}
