/*
 * Renders the photo evidence list as a lazy list item, reading photos and loading state from the
 * UI state and sending the map button to a campaign map or the free map.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class PhotoEvidenceItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?,
    private val onOpenCampaignMap: (String) -> Unit,
    private val openFreeMapVisible: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // When mapData or its photos is null, an empty list is passed instead.
        val photos = state.mapData?.photos.orEmpty()
        val loading = state.mapLoading
        // The map button uses activeCampaignId first, then selectedCampaignId, then
        // activeCampaign's id; if only activeCampaign is set, its id opens the campaign map.
        PhotoEvidenceListCard(
            photos = photos,
            loading = loading,
            onOpenMap = {
                // Falls back to the free map when no campaign can be resolved
                val campaignId = state.activeCampaignId ?: state.selectedCampaignId ?: activeCampaign?.id
                if (campaignId != null) onOpenCampaignMap(campaignId) else openFreeMapVisible()
            }
        )
    }
}
