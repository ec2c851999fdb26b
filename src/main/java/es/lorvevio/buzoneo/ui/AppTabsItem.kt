/*
 * Renders a row of tabs as one item of a lazy list, and the row wraps onto new lines when the tabs
 * run out of width.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * selectedTab is the caller's state object, so the content builder gets the object itself rather
 * than its value and can read and change the caller's selection.
 */
internal class AppTabsItem(private val selectedTab: MutableState<String>) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        // FlowRow needs the ExperimentalLayoutApi opt-in above; tabs keep an 8 dp gap between them
        // and a 16 dp inset at each side.
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = campaignMapCardTabsContent(selectedTab),
        )
    }

}
