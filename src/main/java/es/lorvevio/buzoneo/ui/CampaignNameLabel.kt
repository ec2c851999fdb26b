/*
 * Shows a campaign's name as a single line, ending in an ellipsis when the name is too long for
 * the space the row gives it.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto

internal class CampaignNameLabel(
    private val campaign: CampaignMapCampaignDto,
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(
            text = campaign.name,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
