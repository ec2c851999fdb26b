/*
 * Click handler that sends one worker the "start_campaign" command. The chosen campaign's id goes
 * as the third argument.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class StartCampaignAction(
    val onSendCommand: (String, String, String?) -> Unit,
    val worker: SupervisorWorkerDto,
    val campaign: CampaignMapCampaignDto
) : () -> Unit {
    override fun invoke() {
        onSendCommand(worker.id, "start_campaign", campaign.id)
    }
}
