/*
 * Click handler that sends one worker the "finish_distribution" command with no third argument.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class FinishDistributionAction(
    val onSendCommand: (String, String, String?) -> Unit,
    val worker: SupervisorWorkerDto
) : () -> Unit {
    override fun invoke() {
        onSendCommand(worker.id, "finish_distribution", null)
    }
}
