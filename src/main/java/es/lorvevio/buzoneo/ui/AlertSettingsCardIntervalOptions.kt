/*
 * Builds the content of a flow row with one pill-shaped button for each of the fixed alert
 * intervals of 5, 10, 15, 30 and 60 seconds. The button matching the state's outside-zone interval
 * is filled, and any tap passes that button's seconds to the callback. If the stored interval is
 * not in the list, no button is filled.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// One button per outside-zone alert interval; the selected one is filled.
@OptIn(ExperimentalLayoutApi::class)
internal fun AlertSettingsCardIntervalOptions(
    state: MainUiState,
    onChangeZoneAlertInterval: (Int) -> Unit,
): @Composable FlowRowScope.() -> Unit = {
    listOf(5, 10, 15, 30, 60).forEach { seconds ->
        if (state.outsideZoneAlertIntervalSeconds == seconds) {
            // With an interval of 15, only the "15s" button takes this branch, and tapping it
            // again still calls the callback with 15.
            Button(
                onClick = { onChangeZoneAlertInterval(seconds) },
                colors = ButtonDefaults.buttonColors(containerColor = Blue),
                shape = RoundedCornerShape(999.dp),
                content = AlertSettingsCardFilledButtonLabel(seconds),
            )
        } else {
            // Keeps the same 999.dp corner shape as the filled button so both kinds look alike,
            // but uses the default outlined colors.
            OutlinedButton(
                onClick = { onChangeZoneAlertInterval(seconds) },
                shape = RoundedCornerShape(999.dp),
                content = AlertSettingsCardOutlinedButtonLabel(seconds),
            )
        }
    }
}
