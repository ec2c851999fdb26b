package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Content of the login button: a progress indicator while loading, otherwise the label.
 *
 * @param state UI state telling whether a login is in progress.
 */
internal fun loginScreenButtonContent(
    state: MainUiState
): @Composable RowScope.() -> Unit = {
    if (state.loading) {
        // While state.loading is true the label is not drawn at all, so the button shows only this
        // 18dp spinner.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
        )
    } else {
        Text("Entrar")
    }
}
