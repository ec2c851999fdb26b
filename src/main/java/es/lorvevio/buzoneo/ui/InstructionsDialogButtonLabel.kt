package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the confirm button in the instructions dialog.
 *
 * @param canConfirm whether the user has scrolled to the end and may confirm.
 */
internal fun instructionsDialogButtonLabel(
    canConfirm: Boolean
): @Composable RowScope.() -> Unit = {
    Text(if (canConfirm) "He le\u00eddo todo" else "Desplaza hasta el final")
}
