/*
 * Wraps the alert settings card as a lazy list item, keeping the UI state and three callbacks and
 * passing them unchanged to AlertSettingsCard.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AlertSettingsItem(
    private val state: MainUiState,
    private val onToggleZoneAlertSound: (Boolean) -> Unit,
    private val onToggleMeetingPointSound: (Boolean) -> Unit,
    private val onChangeZoneAlertInterval: (Int) -> Unit
) {
    /**
     * As an extension on LazyItemScope, this can only be invoked inside a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        AlertSettingsCard(
            state = state,
            onToggleZoneAlertSound = onToggleZoneAlertSound,
            onToggleMeetingPointSound = onToggleMeetingPointSound,
            onChangeZoneAlertInterval = onChangeZoneAlertInterval
        )
    }
}
