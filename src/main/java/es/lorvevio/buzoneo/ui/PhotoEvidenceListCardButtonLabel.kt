package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the refresh button in the photo evidence list card.
 *
 * @param loading whether a refresh is currently in progress.
 */
internal fun photoEvidenceListCardButtonLabel(
    loading: Boolean
): @Composable RowScope.() -> Unit = {
    Text(if (loading) "Actualizando..." else "Actualizar")
}
