/*
 * Wraps the live-map buttons in a card titled "Mapas en vivo" inside a lazy list item. The
 * map-opening callbacks and live data pass unchanged to LiveMapsCardContent, which draws the card
 * body in the card's column scope.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.SupervisorLiveDto

internal class LiveMapsCard(
    val onOpenFreeMap: () -> Unit,
    val live: SupervisorLiveDto,
    val onOpenCampaignMap: (String) -> Unit
)

@Composable
internal fun LiveMapsCard.invoke(
    lazyItemScope: LazyItemScope
) {
    with(lazyItemScope) {
        CardBlock(
            title = "Mapas en vivo",
            content = {
                LiveMapsCardContent(
                    onOpenFreeMap = onOpenFreeMap,
                    live = live,
                    onOpenCampaignMap = onOpenCampaignMap
                ).invoke(this)
            }
        )
    }
}
