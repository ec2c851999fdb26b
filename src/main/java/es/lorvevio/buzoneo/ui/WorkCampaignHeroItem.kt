/*
 * Lazy-list item that draws the campaign hero from the UI state and the possibly null active
 * campaign; the list scope goes unused.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class WorkCampaignHeroItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CampaignHero(state, activeCampaign)
    }
}
