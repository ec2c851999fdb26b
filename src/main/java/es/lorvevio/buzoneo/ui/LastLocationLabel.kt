/*
 * Shows one text in a row: a fixed Spanish label ending in a space, followed directly by the given
 * name.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LastLocationLabel(private val name: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Usar \u00faltima ubicaci\u00f3n de " + name)
    }
}
