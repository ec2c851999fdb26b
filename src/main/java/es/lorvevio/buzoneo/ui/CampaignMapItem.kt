/*
 * Shows the campaign map card inside a lazy list item and keeps the latitude and longitude text
 * fields in step with the map. Field text becomes the map target, and map changes are written back
 * into the fields.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

internal class CampaignMapItem(
    val state: MainUiState,
    val onCloseMap: () -> Unit,
    val onOpenFreeMap: () -> Unit,
    val onOpenCampaignMap: (String) -> Unit,
    val latitude: MutableState<String>,
    val longitude: MutableState<String>
)

@Composable
internal fun CampaignMapItem.invoke(
    lazyItemScope: LazyItemScope
) {
    with(lazyItemScope) {
        // A target is set only when both fields parse, with a comma read as the decimal point, so
        // "40,5" becomes 40.5. A blank or invalid value in either field leaves the target null.
        val targetPosition = latitude.value.replace(',', '.').toDoubleOrNull()?.let { lat ->
            longitude.value.replace(',', '.').toDoubleOrNull()?.let { lng -> lat to lng }
        }
        // Map changes are written back as six-decimal text in US format, which the parse above
        // reads again. For example, 40.5 becomes "40.500000".
        CampaignMapCard(
            mapData = state.mapData,
            loading = state.mapLoading,
            meetingPoint = state.meetingPoint,
            onClose = onCloseMap,
            onMapClick = {
                // "free" marks the free map rather than a campaign map
                if (state.mapData?.campaign?.id == "free") onOpenFreeMap()
                else state.mapData?.campaign?.id?.let(onOpenCampaignMap)
            },
            targetPosition = targetPosition,
            onLatLngChange = { lat, lng ->
                latitude.value = String.format(Locale.US, "%.6f", lat)
                longitude.value = String.format(Locale.US, "%.6f", lng)
            }
        )
    }
}
