/*
 * Click handler that sends one worker the "start_free" command with no third argument.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class StartFreeAction(
    val onSendCommand: (String, String, String?) -> Unit,
    val worker: SupervisorWorkerDto
) : () -> Unit {
    override fun invoke() {
        onSendCommand(worker.id, "start_free", null)
    }
}
