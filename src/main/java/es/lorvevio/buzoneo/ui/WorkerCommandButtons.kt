/*
 * Lays out the command buttons for one worker in a flow row. It shows a start button per campaign,
 * then outlined buttons that send "start_free" and "finish_distribution". Each click reaches
 * onSendCommand through an action class that fixes the worker id and the command name.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class WorkerCommandButtons(
    val live: SupervisorLiveDto,
    val onSendCommand: (String, String, String?) -> Unit,
    val worker: SupervisorWorkerDto
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WorkerCommandButtons.invoke(
    flowRowScope: FlowRowScope
) {
    with(flowRowScope) {
        // Only the first four campaigns get a button, and any others are left out. With no
        // campaigns, only the two outlined buttons appear.
        live.campaigns.take(4).forEach { campaign ->
            Button(
                onClick = remember(onSendCommand, worker, campaign) {
                    StartCampaignAction(onSendCommand, worker, campaign)
                },
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
                content = { StartCampaignButtonLabel(campaign).invoke(this) }
            )
        }
        // remember keeps the same handler object across recompositions until the callback or the
        // worker changes.
        OutlinedButton(
            onClick = remember(onSendCommand, worker) { StartFreeAction(onSendCommand, worker) },
            content = { StartFreeLabel() }
        )
        OutlinedButton(
            onClick = remember(onSendCommand, worker) { FinishDistributionAction(onSendCommand, worker) },
            content = { FinishDistributionLabel() }
        )
    }
}
