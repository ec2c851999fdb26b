package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button for an alert interval that is not selected.
internal fun AlertSettingsCardOutlinedButtonLabel(seconds: Int): @Composable RowScope.() -> Unit = {
    Text("${seconds}s")
}
