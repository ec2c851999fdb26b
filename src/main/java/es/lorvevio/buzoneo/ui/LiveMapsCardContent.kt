/*
 * Draws the live-map card body as a column of full-width buttons. A green button opens the free
 * map. Below it, one outlined button per campaign in live.campaigns opens that campaign's map by
 * its id.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

internal class LiveMapsCardContent(
    val onOpenFreeMap: () -> Unit,
    val live: SupervisorLiveDto,
    val onOpenCampaignMap: (String) -> Unit
)

@Composable
internal fun LiveMapsCardContent.invoke(
    columnScope: ColumnScope
) {
    with(columnScope) {
        Button(
            onClick = onOpenFreeMap,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Green),
            content = { FreeMapButtonLabel() }
        )
        // Every campaign gets a button, with no cap, unlike the worker command row. An empty list
        // leaves only the free-map button.
        live.campaigns.forEach { campaign ->
            OutlinedButton(
                onClick = { onOpenCampaignMap(campaign.id) },
                modifier = Modifier.fillMaxWidth(),
                content = { CampaignNameLabel(campaign)(this) }
            )
        }
    }
}
