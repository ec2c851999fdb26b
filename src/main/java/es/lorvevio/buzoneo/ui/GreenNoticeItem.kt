/*
 * Shows the given text as a notice in the Green colour, as one lazy list item.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GreenNoticeItem(private val text: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Notice(text = text, color = Green)
    }

}
