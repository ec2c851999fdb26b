package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Tab selector of the campaign map card: the selected tab is drawn as a filled
 * button, the others as outlined buttons.
 *
 * @param selectedTab state holding the name of the currently selected tab.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun campaignMapCardTabsContent(
    selectedTab: MutableState<String>
): @Composable FlowRowScope.() -> Unit = {
    listOf("Campa\u00f1a", "Mapa", "Fotos", "Reporte").forEach { tab ->
        if (selectedTab.value == tab) {
            // The selected tab is found by comparing the stored string with each label, so
            // selectedTab must hold one of these four exact strings; any other value leaves every
            // tab outlined.
            Button(
                onClick = { selectedTab.value = tab },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Blue,
                ),
                shape = RoundedCornerShape(999.dp),
            ) {
                Text(tab, fontWeight = FontWeight.Black)
            }
        } else {
            // A 999dp corner radius is more than half of any button height, so both variants get
            // fully rounded pill ends.
            OutlinedButton(
                onClick = { selectedTab.value = tab },
                shape = RoundedCornerShape(999.dp),
            ) {
                Text(tab)
            }
        }
    }
}
