/*
 * Renders the control-center card in a lazy list by wrapping ControlCenterContent in a CardBlock
 * with a fixed title. It passes the live snapshot, worker list, UI state and both callbacks
 * through unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto
import es.lorvevio.buzoneo.data.remote.SupervisorWorkerDto

internal class ControlCenterItem(
    private val live: SupervisorLiveDto,
    private val workers: List<SupervisorWorkerDto>,
    private val state: MainUiState,
    private val onRefresh: () -> Unit,
    private val onOpenFreeMap: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardBlock("Centro de control") {
            ControlCenterContent(live, workers, state, onRefresh, onOpenFreeMap)
        }
    }
}
