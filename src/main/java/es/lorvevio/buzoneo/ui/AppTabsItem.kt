package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppTabsItem(private val selectedTab: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Selection is held in the caller's state; tapping a tab writes it there.
        AppTabs(selected = selectedTab.value, onSelect = { selectedTab.value = it })
    }

}
