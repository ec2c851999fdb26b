/*
 * Wraps ReportSummaryCard as a lazy list item, passing along the UI state and the given campaign,
 * which may be null.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import es.lorvevio.buzoneo.data.remote.CampaignDto

internal class ReportSummaryItem(
    private val state: MainUiState,
    private val activeCampaign: CampaignDto?
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ReportSummaryCard(state = state, activeCampaign = activeCampaign)
    }
}
