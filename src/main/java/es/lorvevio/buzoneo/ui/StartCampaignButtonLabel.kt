/*
 * Draws the one-line label "Activar <campaign name>" for a campaign start button. A long name is
 * cut with an ellipsis, so the label never wraps onto a second line.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import es.lorvevio.buzoneo.data.remote.CampaignMapCampaignDto

internal class StartCampaignButtonLabel(
    val campaign: CampaignMapCampaignDto
)

@Composable
internal fun StartCampaignButtonLabel.invoke(
    rowScope: RowScope
) {
    with(rowScope) {
        Text(
            "Activar ${campaign.name}",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
