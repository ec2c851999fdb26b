package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button for the currently selected alert interval.
internal fun AlertSettingsCardFilledButtonLabel(seconds: Int): @Composable RowScope.() -> Unit = {
    Text("${seconds}s")
}
