/*
 * Sets the shared tab state to "Mapa" first, then passes the campaign id on to the map-opening
 * callback.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.runtime.MutableState

internal class OpenCampaignMapHandler(
    private val onOpenCampaignMap: (String) -> Unit,
    private val selectedTab: MutableState<String>
) : (String) -> Unit {
    override fun invoke(campaignId: String) {
        selectedTab.value = "Mapa"
        onOpenCampaignMap(campaignId)
    }
}
