/*
 * Shows the given text as a notice in the Blue colour, as one lazy list item.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BlueNoticeItem(private val text: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Notice(text = text, color = Blue)
    }

}
