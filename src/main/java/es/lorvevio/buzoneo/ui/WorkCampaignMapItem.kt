/*
 * Fills the map slot of a lazy list: with no map data and nothing loading it shows an entry card,
 * otherwise the map card. The card actions are lambdas remembered against the state and callbacks,
 * so they are rebuilt when any of these change.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class WorkCampaignMapItem(
    private val state: MainUiState,
    private val onCloseMap: () -> Unit,
    private val onOpenFreeMap: () -> Unit,
    private val onOpenCampaignMap: (String) -> Unit,
    private val activeCampaign: CampaignDto?,
    private val openFreeMapVisible: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Loading with no data yet takes the map-card branch.
        if (state.mapData == null && !state.mapLoading) {
            // The id is taken from the active id, then the selected id, then the active campaign;
            // if all are null, a tap does nothing.
            val onOpenMap = remember(
                state, activeCampaign,
                onOpenCampaignMap
            ) {
                {
                    (state.activeCampaignId ?: state.selectedCampaignId ?: activeCampaign?.id)?.let(onOpenCampaignMap)
                    Unit
                }
            }
            MapEntryCard(activeCampaign, onOpenMap, openFreeMapVisible)
        } else {
            CampaignMapCard(
                state.mapData, state.mapLoading, state.meetingPoint, onCloseMap,
                remember(state, onOpenFreeMap, onOpenCampaignMap) {
                    {
                        // A map whose campaign id is "free" reopens the free map; any other
                        // reopens its own campaign, or the selected one if it has none.
                        if (state.mapData?.campaign?.id == "free") onOpenFreeMap()
                        else ((state.mapData?.campaign?.id ?: state.selectedCampaignId)?.let(onOpenCampaignMap))
                    }
                }
            )
        }
    }
}
