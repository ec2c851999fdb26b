/*
 * Shows one fixed message as a lazy list item through Notice, always in Red.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NoticeItem(
    private val message: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Notice(message, Red)
    }
}
