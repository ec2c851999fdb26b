/*
 * Draws one worker row of a lazy list by casting the item at the index to a worker and showing it
 * in a card titled with its name.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class SupervisorWorkerItemContent(
    private val items: List<*>,
    private val live: SupervisorLiveDto,
    private val onSendCommand: (String, String, String?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index] as SupervisorWorkerDto
        // The live snapshot and command callback go unchanged to every card.
        CardBlock(dto.name) { SupervisorWorkerCardContent(dto, live, onSendCommand) }
    }
}
